/*
 * Background service whose static fields serve as the connection state shared by the receivers,
 * the widget and the activity. onStartCommand sets up that state once per run and registers one
 * receiver for wifi network changes and one for the alarm broadcast. onDestroy resets the state,
 * unregisters both receivers, cancels the authentication task and the alarm, and clears
 * notifications. Status changes go through setStatus, which redraws the single notification only
 * when the status really changes, and the static instance lets static helpers reach a Context
 * between onCreate and onDestroy.
 */
package com.lanvelin.automosmetrowifi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class MainService extends Service {

    private static String logTag = "MainService";
    private static int notificationId = 1;
    private static MainService instance = null;

    /**
     * onStartCommand resets authenticated, reconnecting, wifiState and status for each new run;
     * onDestroy resets those as well as running and connected.
     */
    static boolean running = false;
    public static boolean connected = false;
    public static boolean authenticated = false;
    public static boolean reconnecting = false;
    public static String macAddress = "";
    public static NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
    public static boolean notifyEnabled = true;
    public static boolean coloredIcons = true;
    public static boolean stickNotif = false;
    public static ConnectionStatus status = ConnectionStatus.StatusNone;

    /**
     * The same file name and keys are read by the activity, the widget and the startup receiver.
     */
    public static String prefsName = "com.example.automosmetrowifi";
    public static String enabledPrefKey = "enabled";
    public static String notifyPrefKey = "notify";
    public static String coloredIconsPrefKey = "coloredIcons";
    public static String stickNotifPrefKey = "stickNotif";
    public static String usernamePrefKey = "username";
    public static String passwordPrefKey = "password";

    private WifiReceiver wifiReceiver = null;
    private AlarmReceiver alarmReceiver = null;
    /**
     * AlarmReceiver swaps in a new task whenever this one is not running.
     */
    public AuthenticateTask postTask = new AuthenticateTask(this);

    public MainService() {
    }

    /**
     * With colored icons off, the monochrome icon and a fixed gray replace the icon and color
     * passed in, which is why callers supply both icon variants.
     */
    private static void showNotification(Context context, CharSequence message, int iconOff, int iconOn, int color) {
        int icon = iconOn;
        if (!MainService.coloredIcons) {
            icon = iconOff;
            color = 10395294;
        }

        // Posts only while the service is running, notifications are enabled and the connected
        // flag is set; otherwise the call does nothing.
        if (running && notifyEnabled && connected) {
            Intent infoIntent = new Intent(context, MainActivity.class);
            // Tapping the notification opens the settings screen.
            PendingIntent infoPendingIntent = PendingIntent.getActivity(context, 0, infoIntent, 0);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setColor(color);
            builder.setSmallIcon(icon);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle("MosMetro_Free");
            builder.setContentText(message);
            builder.setContentIntent(infoPendingIntent);
            // Sticky mode makes the notification ongoing, so the user cannot swipe it away.
            builder.setOngoing(MainService.stickNotif);

            // and finally we send a notification to user
            Notification notification = builder.build();

            // Clearing the app's notifications first leaves at most one posted, always under the
            // same id.
            notificationManager.cancelAll();
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * A status equal to the current one is ignored, so repeated reports do not re-post; while not
     * running or not connected the new status is dropped, not stored.
     */
    public static void setStatus(ConnectionStatus connectionStatus) {
        if (!running || !connected) {
            return;
        }

        if (MainService.status != connectionStatus) {
            MainService.status = connectionStatus;
            showStatusNotification();
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * instance serves as the Context, so this does nothing before onCreate or after onDestroy.
     */
    public static void cancelNotification() {
        if (instance == null) {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(instance);
        notificationManager.cancelAll();
    }

    public static void refreshNotification() {
        cancelNotification();
        showStatusNotification();
    }

    /**
     * Maps each status to its text and icon pair; StatusNone, or any status not listed, posts
     * nothing.
     */
    private static void showStatusNotification() {
        if (instance == null) {
            return;
        }

        if (MainService.status == ConnectionStatus.StatusOnline) {
            showNotification(instance, instance.getResources().getString(R.string.strStatusOnline), R.drawable.ic_stat_online, R.drawable.ic_stat_online, 10395294);
        } else if (MainService.status == ConnectionStatus.StatusOffline) {
            showNotification(instance, instance.getResources().getString(R.string.strStatusOffline), R.drawable.ic_stat_offline, R.drawable.ic_stat_offline_color, 16777215);
        } else if (MainService.status == ConnectionStatus.StatusNotReg) {
            showNotification(instance, instance.getResources().getString(R.string.strStatusNotRegistered), R.drawable.ic_stat_offline, R.drawable.ic_stat_offline_color, 16777215);
        } else if (MainService.status == ConnectionStatus.StatusConnecting) {
            showNotification(instance, instance.getResources().getString(R.string.strStatusConnecting), R.drawable.ic_stat_conn, R.drawable.ic_stat_conn_color, 16777215);
        }
    }

    /**
     * The action and request code 1337 must match the PendingIntent the alarm was scheduled with,
     * or AlarmManager finds nothing to cancel.
     */
    public final void cancelAlarm() {
        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.example.automosmetrowifi.ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1337, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; a bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        instance = this;
        // Turns off HTTP connection reuse for the whole process, so each request opens a fresh
        // connection.
        System.setProperty("http.keepAlive", "false");

        SharedPreferences settings = this.getSharedPreferences(MainService.prefsName, MODE_PRIVATE);
        MainService.notifyEnabled = settings.getBoolean(notifyPrefKey, true);
        MainService.coloredIcons = settings.getBoolean(coloredIconsPrefKey, false);
        MainService.stickNotif = settings.getBoolean(stickNotifPrefKey, false);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        running = false;
        connected = false;
        authenticated = false;
        reconnecting = false;
        wifiState = NetworkInfo.State.UNKNOWN;
        status = ConnectionStatus.StatusNone;

        // Receivers are created only in onStartCommand, so a service destroyed without having been
        // started has none to unregister.
        if (alarmReceiver != null) {
            this.unregisterReceiver(alarmReceiver);
        }
        if (wifiReceiver != null) {
            this.unregisterReceiver(wifiReceiver);
        }

        // Passing true also interrupts the task if it is running.
        this.postTask.cancel(true);
        this.cancelAlarm();
        cancelNotification();

        super.onDestroy();

        // Cleared last so that the cancelNotification call above can still use instance.
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while running keeps the existing receivers and state untouched.
        if (running) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Clears any alarm and notification left from an earlier run before the state below is
        // reset.
        cancelAlarm();
        cancelNotification();
        showStatusNotification();

        running = true;
        authenticated = false;
        reconnecting = false;
        wifiState = NetworkInfo.State.UNKNOWN;
        status = ConnectionStatus.StatusNone;

        // The null checks keep this instance from registering a second receiver of the same kind.
        if (wifiReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiReceiver = new WifiReceiver(this);
            registerReceiver(wifiReceiver, intentFilter);
        }

        if (alarmReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.automosmetrowifi.ALARM");
            alarmReceiver = new AlarmReceiver(this);
            registerReceiver(alarmReceiver, intentFilter);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
