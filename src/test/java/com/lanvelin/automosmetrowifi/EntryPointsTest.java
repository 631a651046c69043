/*
 * Drives the widget and the start receiver the way the system would, through broadcasts and taps.
 * Results are read from SharedPreferences, from the services Robolectric records as started or
 * stopped, and from the image the widget last showed. Widget output is captured by swapping
 * AppWidgetManager's service for a proxy in @Before. Each button lookup re-inflates the latest
 * captured RemoteViews. Every broadcast or tap idles the main looper afterwards, so receivers have
 * run before anything is asserted.
 */
package com.lanvelin.automosmetrowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import com.android.internal.appwidget.IAppWidgetService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** What Android starts through the manifest: the home-screen widget and the start receiver. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened by MainService.prefsName, so the flags written here are the ones the tested code
     * reads.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(MainService.prefsName, Context.MODE_PRIVATE);

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts wait on the paused main looper; idling runs the receivers before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final List<RemoteViews> pushed = new ArrayList<RemoteViews>();

    /** Stands in for the launcher's widget service, keeping each RemoteViews that is pushed. */
    @Before
    public void watchWidgetService() {
        // Replaces the private mService field by reflection. Only updateAppWidgetProvider is
        // recorded, with its RemoteViews taken from args[1], and every other call answers null.
        ReflectionHelpers.setField(AppWidgetManager.getInstance(app), "mService", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAppWidgetService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider")) {
                        pushed.add((RemoteViews) args[1]);
                    }
                    return null;
                }));
    }

    private ImageButton button() {
        // Inflates the last pushed RemoteViews afresh on every call, so it throws
        // IndexOutOfBoundsException if nothing has been pushed yet.
        return (ImageButton) pushed.get(pushed.size() - 1).apply(app, null).findViewById(R.id.autologinButton);
    }

    private int image() {
        // The resource id the button's drawable was created from, which is how the off and on
        // images are told apart.
        return shadowOf(button().getDrawable()).getCreatedFromResId();
    }

    /** The user taps the widget as the launcher last drew it. */
    private void tap() {
        // Runs whatever click handling the RemoteViews attached; the idle afterwards lets any
        // broadcast or service start it causes take effect.
        button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetTogglesAutoLogin() throws Exception {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        // With the enabled flag never written, the first update draws the off image.
        assertEquals(R.drawable.ic_widget_off, image());
        tap();
        assertTrue(prefs.getBoolean(MainService.enabledPrefKey, false));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_launcher, image());

        // A real MainService is created and started so that the second tap turns it off while it
        // runs; it is destroyed once the checks are done.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        tap();
        assertFalse(prefs.getBoolean(MainService.enabledPrefKey, true));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_widget_off, image());
        service.destroy();

        // The settings screen's broadcast redraws the image from the stored flag.
        prefs.edit().putBoolean(MainService.enabledPrefKey, true).commit();
        send(new Intent("automosmetrowifi.widget.action.ACTIVITY").setClass(app, WidgetProvider.class));
        assertEquals(R.drawable.ic_launcher, image());
    }

    private Intent replaced(String packageName) {
        return new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName)).setClass(app, StartupBroadcastReceiver.class);
    }

    @Test
    public void startsAfterBootAndOwnUpdateWhenEnabled() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        send(boot);
        // The enabled flag is still unset, so boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean(MainService.enabledPrefKey, true).commit();
        // Robolectric's manifest filters drop <data>, so the system's delivery is named by class.
        send(replaced("com.example.other"));
        // A replace of another package starts nothing even with the flag set.
        // getNextStartedService removes what it returns, so this null also shows nothing was left
        // queued.
        assertNull(shadowOf(app).getNextStartedService());

        send(boot);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        send(replaced(app.getPackageName()));
        // Only a replace of this app's own package starts the service.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
