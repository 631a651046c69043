/*
 * Starts MainService after the device boots or after this app's own package is replaced, but only
 * when the stored enabled flag is set and the service is not already running. Replacement
 * broadcasts for other packages, and any other action, are ignored.
 */
package com.lanvelin.automosmetrowifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartupBroadcastReceiver extends BroadcastReceiver {
    private static String logTag = "StartupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // The data string is the replaced package's URI, so this keeps only broadcasts naming
            // this app's package.
            if (!intent.getDataString().contains("com.lanvelin.automosmetrowifi")) {
                return;
            }
        } else if (!action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            return;
        }

        if (MainService.isRunning()) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(MainService.prefsName, Context.MODE_PRIVATE);
        boolean enabled = settings.getBoolean(MainService.enabledPrefKey, false);
        if (!enabled) {
            return;
        }

        Intent serviceIntent = new Intent(context, MainService.class);
        context.startService(serviceIntent);
    }
}
