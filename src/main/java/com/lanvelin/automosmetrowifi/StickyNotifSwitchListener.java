/*
 * Saves the switch state to the sticky-notification preference, mirrors it in
 * MainService.stickNotif, and refreshes the notification after the flag is set.
 */
package com.lanvelin.automosmetrowifi;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

final class StickyNotifSwitchListener implements OnCheckedChangeListener {
	final MainActivity activity;

    StickyNotifSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	MainActivity.setBoolPref(activity, MainService.stickNotifPrefKey, isChecked);
    	MainService.stickNotif = isChecked;
    	MainService.refreshNotification();
    }
}
