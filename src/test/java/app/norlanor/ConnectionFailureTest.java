/*
 * Tests how a connection ends or recovers: consent refused, the API going silent during
 * preparation, auto-connect on a later opening, access expiring while awake and in deep sleep, and
 * the core failing on a restart. The ru qualifier selects the Russian resources, so screen and
 * notification texts are matched in Russian. Helpers from ConnectionTest connect, run and destroy
 * the service, and every test destroys it afterwards so the next one starts without a running
 * service.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import app.core.util.ErrorMessages;
import app.core.util.ProfileStore;
import io.nekohasekai.libbox.CommandServer;
import settings.AppSettings;

/** What ends or mends a connection: refused consent, a stalled preparation, auto-connect, access expiry, recovery. */
@Config(qualifiers = "ru")
public class ConnectionFailureTest extends AppTestBase {
    /**
     * The service started by a test is torn down here even when the test fails.
     */
    @After
    public void stopService() {
        ConnectionTest.destroyService();
    }

    /**
     * Returns an empty string when no dialog is showing, so waitFor keeps polling until one
     * appears.
     */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /**
     * The ongoing connection notification is read under id 1.
     */
    static String notificationText(AppTestBase test) {
        return shadowOf(test.app.getSystemService(NotificationManager.class)).getNotification(1)
                .extras.getString(android.app.Notification.EXTRA_TEXT);
    }

    @Test
    public void refusedConsentAndStalledPreparationShowTheirMessages() throws Exception {
        app.getSharedPreferences("userflow", 0).edit().putBoolean("onboarded", true).commit();
        MainActivity main = launch().get();
        View screen = main.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(screen).contains("Отключено")));
        ShadowActivity activity = shadowOf(main);
        main.connectButton.button.performClick();
        ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
        // The VPN consent screen is started for result with request code 11.
        assertEquals(11, consent.requestCode);
        activity.receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(waitFor(() -> dialogText().contains(ErrorMessages.localizedMessage(6))));
        ShadowDialog.getLatestDialog().dismiss();

        // Access passes; then the API stops answering (a loopback port that never replies) before preparation.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            main.connectButton.button.performClick();
            consent = activity.getNextStartedActivityForResult();
            // A null prepare result means the system reports consent as already given.
            ShadowVpnService.setPrepareResult(null);
            activity.receiveResult(consent.intent, Activity.RESULT_OK, null);
            // The app asks for the notification permission only after access has passed.
            assertTrue(waitFor(() -> activity.getLastRequestedPermission() != null));
            // The API base is switched only now, so the access check succeeded and only the later
            // preparation call meets the silent port.
            app.getSharedPreferences("userflow", 0).edit()
                    .putString("api", "https://127.0.0.1:" + silent.getLocalPort()).commit();
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Request code 12 with result 0, which is PackageManager.PERMISSION_GRANTED.
            main.onRequestPermissionsResult(12, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
            // At 29 s the attempt is still in progress; two more seconds make it fail with message
            // 5, so it is given up between 29 and 31 s.
            ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
            assertTrue(texts(screen), texts(screen).contains("Подключение…"));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertTrue(waitFor(() -> dialogText().contains(ErrorMessages.localizedMessage(5))));
            assertTrue(texts(screen), texts(screen).contains("Отключено"));
        }
        // No service start was issued by the failed attempt.
        assertEquals(null, ConnectionTest.nextStart(this));
    }

    @Test
    public void openingTheAppConnectsWhenAutoIsOn() {
        app.getSharedPreferences("userflow", 0).edit().putBoolean("onboarded", true).putBoolean("auto", true).commit();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> first = launch();
        // A new user is registered first; the next opening of the app connects.
        assertTrue(waitFor(() -> {
            try {
                return new ProfileStore(app, true).canConnect(server.baseUrl());
            } catch (Exception e) {
                return false;
            }
        }));
        // The first activity is fully torn down before the second opening, which is the one that
        // connects.
        first.pause().stop().destroy();
        View screen = launch().get().getWindow().getDecorView();
        ConnectionTest.runService(this, screen, () -> { });
    }

    @Test
    public void accessRunningOutStopsTheService() throws Exception {
        app.getSharedPreferences("userflow", 0).edit().putBoolean("onboarded", true).commit();
        MainActivity main = launch().get();
        View screen = main.getWindow().getDecorView();
        ConnectionTest.connect(this, main);
        String token = new AppSettings(app).getAccessToken();

        // Awake: the service's own check ends it at the deadline.
        server.setAccess(token, 60);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Waits up to 40 s for an alarm set within the 60 s grant.
        assertTrue(waitFor(() -> alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().triggerAtTime <= SystemClock.elapsedRealtime() + 60_000, 40_000));
        // Running the main looper one second past the deadline lets the service's own check end
        // it.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(waitFor(() -> dialogText().contains(ErrorMessages.localizedMessage(7))));
        assertTrue(texts(screen).contains("Отключено"));
        assertTrue(shadowOf(ConnectionTest.service.get()).isStoppedBySelf());
        ShadowDialog.getLatestDialog().dismiss();
        ConnectionTest.destroyService();

        // Asleep: the handler does not run, the alarm fires DemoAccessExpiryReceiver, which stops the service.
        // The device clock now runs up to 61 s ahead of the server's real one, and the app's server time
        // never goes back, so this grant outlasts that jump: the app sees between 119 and 180 s of it.
        server.setAccess(token, 3600);
        ConnectionTest.connect(this, main);
        // The grant is cut to 180 s after the connection is up, so the alarm is rescheduled for
        // the shorter deadline.
        server.setAccess(token, 180);
        assertTrue(waitFor(() -> alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().triggerAtTime <= SystemClock.elapsedRealtime() + 180_000, 40_000));
        // Deep sleep advances the clocks without running the main looper, so only the alarm can
        // end the service.
        ShadowSystemClock.simulateDeepSleep(java.time.Duration.ofSeconds(181));
        // The alarm is fired by hand because the shadow does not fire it on its own.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent[] stopped = new Intent[1];
        assertTrue(waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null));
        assertEquals(KlykVpnService.class.getName(), stopped[0].getComponent().getClassName());
        // Destroying the stopped service lets the app report the end as the system would.
        ConnectionTest.destroyService();
        assertTrue(waitFor(() -> dialogText().contains(ErrorMessages.localizedMessage(7))));
        assertTrue(texts(screen).contains("Отключено"));
    }

    @Test
    public void coreFailureAfterConnectingRecovers() {
        app.getSharedPreferences("userflow", 0).edit().putBoolean("onboarded", true).commit();
        MainActivity main = launch().get();
        View screen = main.getWindow().getDecorView();
        ConnectionTest.connect(this, main);

        // The smart-mode page restarts a live tunnel; the core fails to start again.
        CommandServer.nextStartFailure = new java.io.IOException("core failed");
        // Start id 2 follows the start id of the first connection.
        ConnectionTest.service.withIntent(new Intent(app, KlykVpnService.class).setAction("app.norlanor.RESTART"))
                .startCommand(0, 2);
        assertTrue(waitFor(() -> "Восстанавливаем подключение…".equals(notificationText(this))));
        assertTrue(waitFor(() -> texts(screen).contains("Подключение…")));
        Intent[] retry = new Intent[1];
        assertTrue(waitFor(() -> {
            // Each poll advances the main looper by a second, so any retry delay the service waits
            // out can pass.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return (retry[0] = ConnectionTest.nextStart(this)) != null;
        }));
        assertEquals("app.norlanor.RESTART", retry[0].getAction());
        // The retry carries a recovery_epoch extra with the restart.
        assertNotNull(retry[0].getExtras().get("recovery_epoch"));
        // The retry is delivered as the next start command, id 3.
        ConnectionTest.service.withIntent(retry[0]).startCommand(0, 3);
        assertTrue(waitFor(() -> texts(screen).contains("Подключено")));
        // The worker thread posts the notification just after the state that the screen shows.
        assertTrue(waitFor(() -> "Защищённое подключение".equals(notificationText(this))));
    }
}
