package com.lanvelin.automosmetrowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication.Wrapper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import portal.CaptivePortal;

@RunWith(RobolectricTestRunner.class)
public class WifiLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private CaptivePortal portal;
    private ServiceController<MainService> controller;
    /**
     * The created instance, whose postTask the tests await and replace.
     */
    private MainService service;

    @Before
    public void start() throws Exception {
        portal = new CaptivePortal();
        // Plain HTTP, such as the check address, goes through the stand-in portal.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(portal.port()));
        controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void stop() throws Exception {
        // A test may already have destroyed the service, so it is destroyed here only while it
        // still runs.
        if (MainService.isRunning()) {
            controller.destroy();
        }
        // A second close after offlineWhenThePortalNeverAnswers does nothing, since
        // ServerSocket.close ignores an already closed socket. Clearing the proxy properties keeps
        // them out of later tests in the same JVM.
        portal.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private int configure(String ssid, int priority) {
        WifiConfiguration config = new WifiConfiguration();
        // Android stores a plain SSID wrapped in double quotes; the returned network id is what
        // the enable assertions compare against.
        config.SSID = "\"" + ssid + "\"";
        config.priority = priority;
        return wifi.addNetwork(config);
    }

    private void broadcast(State state, DetailedState detailedState) {
        // A Wi-Fi NetworkInfo marked available, in the given state, delivered as the system's
        // network-state broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailedState, ConnectivityManager.TYPE_WIFI, 0, true, state);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setMacAddress("0:1A:2b:3:4d:5e");
        shadowOf(wifi).setConnectionInfo(info);
        // Connection info is set before the CONNECTED broadcast, so the SSID and MAC are already
        // in place when the service reacts.
        broadcast(State.CONNECTED, DetailedState.CONNECTED);
    }

    private void finish(AsyncTask<Void, Void, Void> task) throws Exception {
        // Waits up to 60 seconds for the background work, failing with TimeoutException beyond
        // that, then idles the main looper so the task's onPostExecute runs.
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Joins the metro network: the first connection is cycled once, the next one logs in. */
    private void connect() throws Exception {
        configure("Home", 0);
        int metro = configure("MosMetro_Free", 0);
        join("MosMetro_Free");
        // The first join makes the service enable the metro network by its id without starting the
        // login task.
        assertEquals(metro, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals(AsyncTask.Status.PENDING, service.postTask.getStatus());
        broadcast(State.DISCONNECTED, DetailedState.DISCONNECTED);
        // The second join, after a disconnect, is the one that runs the login.
        join("MosMetro_Free");
        finish(service.postTask);
    }

    private String notificationText() {
        return notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void logsInThroughThePortalOnTheMetroNetwork() throws Exception {
        connect();
        assertEquals(ConnectionStatus.StatusOnline, MainService.status);
        assertEquals("Online", notificationText());
        // 0:1A:2b:3:4d:5e comes back as 00-1a-2b-03-4d-5e: each byte is padded to two lower-case
        // hex digits, and the bytes are joined by dashes.
        assertEquals("00-1a-2b-03-4d-5e", MainService.macAddress);

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every 15000 ms, and its PendingIntent resolves to an AlarmReceiver.
        assertEquals(15000L, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(app).getReceiversForIntent(fired).get(0) instanceof AlarmReceiver);
    }

    @Test
    public void alarmStartsANewLogin() throws Exception {
        connect();
        AuthenticateTask first = service.postTask;
        // Firing the alarm must replace postTask with a new AuthenticateTask. The second login
        // still ends online because the portal keeps the client address in its logged-in set.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, service.postTask);
        finish(service.postTask);
        assertEquals(ConnectionStatus.StatusOnline, MainService.status);
    }

    @Test
    public void offlineWhenThePortalNeverAnswers() throws Exception {
        // With the portal closed, the proxy port refuses every connection, so the login ends
        // offline.
        portal.stop();
        connect();
        assertEquals(ConnectionStatus.StatusOffline, MainService.status);
        assertEquals("Offline", notificationText());
    }

    @Test
    public void disconnectTearsDown() throws Exception {
        connect();
        broadcast(State.DISCONNECTED, DetailedState.DISCONNECTED);
        assertEquals(ConnectionStatus.StatusNone, MainService.status);
        // A disconnect cancels the running task, clears the alarm and removes the notification,
        // leaving the status at None.
        assertTrue(service.postTask.isCancelled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
    }

    @Test
    public void disconnectWithNoNetworksConfigured() {
        broadcast(State.DISCONNECTED, DetailedState.DISCONNECTED);
        // With nothing configured, a disconnect enables no network.
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        assertEquals(ConnectionStatus.StatusNone, MainService.status);
    }

    @Test
    public void anotherNetworkStartsNothing() {
        // The metro network is configured, even with a higher priority, yet joining another SSID
        // enables nothing and starts no task or alarm.
        configure("MosMetro_Free", 5);
        join("Home");
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        assertEquals(AsyncTask.Status.PENDING, service.postTask.getStatus());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void stoppingTheServiceLeavesNothingBehind() throws Exception {
        connect();
        controller.destroy();
        // Destroying the service must unregister both of its receivers, cancel the alarm and clear
        // the notification.
        for (Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof WifiReceiver || wrapper.getBroadcastReceiver() instanceof AlarmReceiver);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
    }

    private static String field(String page, String name) {
        // Pattern.quote keeps the dots in csrf.sign and csrf.ts literal, and the lazy group stops
        // at the first closing quote; a missing field fails through assertTrue.
        Matcher matcher = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"(.*?)\"").matcher(page);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void olderHttpStackLogsInWithItsCookies() throws Exception {
        HttpClientConnector connector = new HttpClientConnector();
        String check = "http://127.0.0.1:" + portal.port() + "/";
        // The client is not logged in yet, so the portal answers the check address with a redirect
        // to its login page.
        connector.setAddress(check).setLoadCookies(false).send();
        assertEquals(portal.loginPage(), connector.getLocation());

        // Without loaded cookies the session is lost, and the portal refuses the login.
        String page = connector.setAddress(portal.loginPage()).send().readResponse();
        String data = "promogoto=&csrf.sign=" + field(page, "csrf.sign") + "&csrf.ts=" + field(page, "csrf.ts");
        connector.setMethod(HttpMethod.POST).setData(data).send();
        assertEquals(403, connector.respCode);

        // Another GET of the login page opens a new session with new csrf values; the next POST
        // echoes them along with that session's cookie.
        page = connector.setMethod(HttpMethod.GET).setData(null).send().readResponse();
        data = "promogoto=&csrf.sign=" + field(page, "csrf.sign") + "&csrf.ts=" + field(page, "csrf.ts");
        connector.setMethod(HttpMethod.POST).setData(data).setLoadCookies(true).send();
        // With cookies loaded, the session matches and the portal logs in the client address.
        assertEquals(200, connector.respCode);

        connector.setMethod(HttpMethod.GET).setData(null).setAddress(check).send();
        assertEquals(200, connector.respCode);
        // Once logged in, the check address answers 200 without a Location.
        assertNull(connector.getLocation());
    }
}
