/*
 * Runs MainActivity under Robolectric and checks three things: each switch writes its preference,
 * the auto-login switch starts or stops MainService and notifies the widget, and resume reloads
 * the switches from storage. The second test pairs the screen with a running MainService and reads
 * the posted notification after each switch. In that test the screen and the service share the
 * preferences file and the service's static status. A service built by a test is destroyed in
 * @After.
 */
package com.lanvelin.automosmetrowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(MainService.prefsName, Context.MODE_PRIVATE);
    /**
     * Set only by tests that start MainService, and destroyed in stopService so the service does
     * not outlive its test.
     */
    private ServiceController<MainService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private static CompoundButton button(MainActivity activity, int id) {
        // Casts to CompoundButton, so an id that is not a switch throws ClassCastException.
        return (CompoundButton) activity.findViewById(id);
    }

    @Test
    public void settingsScreenStoresAndRestoresSwitches() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.TextView_Link));
        // Defaults before anything is stored: only the notification switch starts checked.
        assertFalse(button(activity, R.id.compButtonWifi).isChecked());
        assertTrue(button(activity, R.id.compButtonNotify).isChecked());
        assertFalse(button(activity, R.id.compButtonColoredIcons).isChecked());
        assertFalse(button(activity, R.id.compButtonStickNotif).isChecked());

        button(activity, R.id.compButtonWifi).performClick();
        assertTrue(prefs.getBoolean(MainService.enabledPrefKey, false));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Index 0 expects the widget redraw to be the first broadcast the activity sends,
        // addressed to WidgetProvider by class.
        Intent widget = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("automosmetrowifi.widget.action.ACTIVITY", widget.getAction());
        assertEquals(WidgetProvider.class.getName(), widget.getComponent().getClassName());

        button(activity, R.id.compButtonWifi).performClick();
        assertFalse(prefs.getBoolean(MainService.enabledPrefKey, true));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Each of the three flips from its default: notify becomes false, and colored icons and
        // the sticky notification become true.
        button(activity, R.id.compButtonNotify).performClick();
        button(activity, R.id.compButtonColoredIcons).performClick();
        button(activity, R.id.compButtonStickNotif).performClick();
        assertFalse(prefs.getBoolean(MainService.notifyPrefKey, true));
        assertTrue(prefs.getBoolean(MainService.coloredIconsPrefKey, false));
        assertTrue(prefs.getBoolean(MainService.stickNotifPrefKey, false));

        // Stored values come back on resume, and the service follows the stored flag.
        prefs.edit().putBoolean(MainService.enabledPrefKey, true).putBoolean(MainService.notifyPrefKey, true).commit();
        // The preferences are changed without the activity knowing, so only pause and resume can
        // bring them into the switches; the sticky switch stays checked from the click above.
        controller.pause().resume();
        assertTrue(button(activity, R.id.compButtonWifi).isChecked());
        assertTrue(button(activity, R.id.compButtonNotify).isChecked());
        assertTrue(button(activity, R.id.compButtonStickNotif).isChecked());
        // The earlier start was already taken off the queue, so this one comes from the resume
        // following the stored flag.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationSwitchesRedrawTheStatus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Static fields of MainService are written directly; setStatus then posts the notification
        // whose icon and text the assertions read.
        MainService.connected = true;
        MainService.setStatus(ConnectionStatus.StatusOffline);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(R.drawable.ic_stat_offline, shown.icon);
        assertEquals("Offline", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        button(activity, R.id.compButtonColoredIcons).performClick();
        // get(0) reads the notification as reposted after the switch, so the icon follows the
        // colored-icons flag at once.
        assertEquals(R.drawable.ic_stat_offline_color, notifications.getAllNotifications().get(0).icon);

        button(activity, R.id.compButtonStickNotif).performClick();
        // The sticky switch sets FLAG_ONGOING_EVENT on the same notification, and the next click
        // clears it.
        assertTrue((notifications.getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        button(activity, R.id.compButtonStickNotif).performClick();
        assertEquals(0, notifications.getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT);

        button(activity, R.id.compButtonNotify).performClick();
        // Turning notifications off removes the posted one entirely.
        assertEquals(0, notifications.size());
    }
}
