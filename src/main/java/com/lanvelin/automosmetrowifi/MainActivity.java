/*
 * Settings screen that shows four stored switches and keeps the background service in step with
 * the enabled setting. onCreate hands each switch to its own listener object, and onResume loads
 * the saved values into the switches and then starts or stops MainService so that its running
 * state matches the enabled flag. The static helpers take the activity, letting listeners write a
 * preference and ask the home screen widget to redraw.
 */
package com.lanvelin.automosmetrowifi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.CompoundButton;
import android.widget.TextView;

public class MainActivity extends Activity {

    private static String logTag = "MainActivity";
    private CompoundButton wifiButton = null;
    private CompoundButton notifyButton = null;
    private CompoundButton coloredIconsButton = null;
    private CompoundButton stickNotifButton = null;

    final void startMainService() {
        Intent intent = new Intent(this, MainService.class);
        this.startService(intent);
    }

    // Stores a boolean setting and reports whether it was written
    static boolean setBoolPref(MainActivity activity, String key, boolean value) {
        // commit rather than apply writes synchronously, which is what lets the method return
        // whether the write succeeded.
        SharedPreferences.Editor editor = activity.getSharedPreferences(MainService.prefsName, MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    final void stopMainService() {
        Intent intent = new Intent(this, MainService.class);
        this.stopService(intent);
    }

    // Asks the home screen widget to refresh its state
    static void updateWidget(MainActivity activity) {
        Intent intent = new Intent(activity, WidgetProvider.class);
        // WidgetProvider handles this action by redrawing from the stored enabled flag without
        // toggling it.
        intent.setAction("automosmetrowifi.widget.action.ACTIVITY");
        activity.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before anything else, so an uncaught exception on any thread, including during
        // layout inflation below, reaches LoggingExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler());

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);

        TextView link = (TextView) this.findViewById(R.id.TextView_Link);
        // Without a link movement method, links in this text are shown but do not respond to taps.
        link.setMovementMethod(LinkMovementMethod.getInstance());
        this.wifiButton = (CompoundButton) this.findViewById(R.id.compButtonWifi);
        this.wifiButton.setOnCheckedChangeListener(new WifiSwitchListener(this));
        this.notifyButton = (CompoundButton) this.findViewById(R.id.compButtonNotify);
        this.notifyButton.setOnCheckedChangeListener(new NotifySwitchListener(this));
        this.coloredIconsButton = (CompoundButton) this.findViewById(R.id.compButtonColoredIcons);
        this.coloredIconsButton.setOnCheckedChangeListener(new ColoredIconsSwitchListener(this));
        this.stickNotifButton = (CompoundButton) this.findViewById(R.id.compButtonStickNotif);
        this.stickNotifButton.setOnCheckedChangeListener(new StickyNotifSwitchListener(this));
    }

    @Override
    protected void onResume() {
        // Missing keys fall back to enabled off, notifications on, colored icons off and sticky
        // notification off; the last three match the defaults MainService.onCreate reads.
        SharedPreferences settings = this.getSharedPreferences(MainService.prefsName, MODE_PRIVATE);
        boolean enabled = settings.getBoolean(MainService.enabledPrefKey, false);
        boolean notify = settings.getBoolean(MainService.notifyPrefKey, true);
        boolean coloredIcons = settings.getBoolean(MainService.coloredIconsPrefKey, false);
        boolean stickNotif = settings.getBoolean(MainService.stickNotifPrefKey, false);

        // setChecked calls a switch's listener only when its state actually changes, so restoring
        // saved values here can run listener code.
        this.wifiButton.setChecked(enabled);

        this.notifyButton.setChecked(notify);

        this.coloredIconsButton.setChecked(coloredIcons);

        this.stickNotifButton.setChecked(stickNotif);

        // Brings the service in line with the stored flag: enabled with the service stopped starts
        // it, disabled with it running stops it, and matching states are left as they are.
        if (enabled && !MainService.isRunning()) {
            this.startMainService();
        } else if (!enabled && MainService.isRunning()) {
            this.stopMainService();
        }

        super.onResume();
    }

}
