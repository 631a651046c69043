/*
 * Saves the switch state as the enabled preference, then starts or stops the main service to
 * match, and updates the widget afterwards in both cases.
 */
package com.lanvelin.automosmetrowifi;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

final class WifiSwitchListener implements OnCheckedChangeListener {
	final MainActivity activity;

    WifiSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		MainActivity.setBoolPref(activity, MainService.enabledPrefKey, isChecked);
		
		if (isChecked) {
			activity.startMainService();
		} else {
			activity.stopMainService();
		}
		
		MainActivity.updateWidget(activity);
    }
}
