/*
 * Home screen widget with one button that shows whether the service is enabled and toggles it on
 * click. A click broadcast flips the stored enabled flag, starts or stops MainService to match and
 * redraws the icon. The activity's broadcast and regular widget updates only redraw from the
 * stored flag. Each path builds new RemoteViews and pushes them to every instance of the widget at
 * once.
 */
package com.lanvelin.automosmetrowifi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * For a click the stored flag is inverted, so a stored false becomes true; the new value is
     * committed, and the final value picks the icon, the launcher icon for on and the off icon
     * otherwise.
     */
    private static void updateViews(Context context, RemoteViews views, boolean isClick) {
        SharedPreferences settings = context.getSharedPreferences(MainService.prefsName, Context.MODE_PRIVATE);
        boolean enabled = settings.getBoolean(MainService.enabledPrefKey, false);

        if (isClick) {
            if (!enabled) {
                enabled = true;
            } else {
                enabled = false;
            }

            // The service is started or stopped before the flag is written, and only when its
            // running state differs from the new value.
            if (enabled) {
                if (!MainService.isRunning()) {
                    Intent stickServiceIntent = new Intent(context, MainService.class);
                    context.startService(stickServiceIntent);
                }
            } else {
                if (MainService.isRunning()) {
                    Intent stickServiceIntent = new Intent(context, MainService.class);
                    context.stopService(stickServiceIntent);
                }
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(MainService.enabledPrefKey, enabled);
            editor.commit();
        }

        if (enabled) {
            views.setInt(R.id.autologinButton, "setImageResource", R.drawable.ic_launcher);
        } else {
            views.setInt(R.id.autologinButton, "setImageResource", R.drawable.ic_widget_off);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches standard widget broadcasts, such as update requests that
        // end in onUpdate.
        super.onReceive(context, intent);

        boolean isClick = "automosmetrowifi.widget.action.CLICK".equals(intent.getAction());
        boolean isActivity = "automosmetrowifi.widget.action.ACTIVITY".equals(intent.getAction());

        // Only the two custom actions need a redraw here.
        if (!isClick && !isActivity) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        // Addressing the provider's ComponentName updates all copies of the widget, so they always
        // show the same state.
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

        // the new views replace the old ones whole, so they carry the click intent again
        Intent clickIntent = new Intent(context, getClass());
        clickIntent.setAction("automosmetrowifi.widget.action.CLICK");
        remoteViews.setOnClickPendingIntent(R.id.autologinButton, PendingIntent.getBroadcast(context, 0, clickIntent, 0));

        updateViews(context, remoteViews, isClick);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

        // a click on the widget is sent back to this provider
        Intent clickIntent = new Intent(context, getClass());
        clickIntent.setAction("automosmetrowifi.widget.action.CLICK");
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.autologinButton, clickPendingIntent);

        updateViews(context, remoteViews, false);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }

}
