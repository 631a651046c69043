/*
 * Saves the switch state to the colored-icons preference, mirrors it in MainService.coloredIcons,
 * and then refreshes the notification, so the flag is updated before the refresh runs.
 */
package com.lanvelin.automosmetrowifi;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

final class ColoredIconsSwitchListener implements OnCheckedChangeListener {
	final MainActivity activity;

    ColoredIconsSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	MainActivity.setBoolPref(activity, MainService.coloredIconsPrefKey, isChecked);
    	MainService.coloredIcons = isChecked;
    	MainService.refreshNotification();
    }
}
