/*
 * Robolectric tests that connect and disconnect the VPN through the main screen. connect taps the
 * button, answers the VPN consent and the notification permission request, then hands over to
 * runService. runService waits for the app to ask for the VPN service and plays the system's part
 * with a ServiceController, which it keeps in the static service field. The test and the @After
 * hook share that field, and destroyService clears it. Each later start the app sends, on a
 * disconnect tap or the notification's action, must be routed by the test through nextStart and
 * startCommand with a new start id.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import app.core.util.ProfileStore;
import shadows.ShadowVpnServiceBuilder;

/** Connect by a tap, count down, and disconnect by a tap or the notification's action. */
@Config(qualifiers = "ru")
public class ConnectionTest extends AppTestBase {
    /**
     * Set by runService and cleared by destroyService, so a later test never finds a service left
     * over from an earlier one.
     */
    static ServiceController<KlykVpnService> service;

    /** Taps the connect button and answers what the system asks (VPN consent, notifications), then runs the service. */
    static void connect(AppTestBase test, MainActivity main) {
        View screen = main.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(screen).contains("Отключено")));
        ShadowActivity activity = shadowOf(main);
        // Drains activity-for-result starts queued before the tap, so the one read after the click
        // belongs to this click.
        while (activity.getNextStartedActivityForResult() != null) {
        }
        main.connectButton.button.performClick();
        // Null when the app asked for no consent; otherwise the app's request must use code 11.
        ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
        if (consent != null) {
            assertEquals(11, consent.requestCode);
            // With a null prepare result, later VpnService.prepare calls report consent as already
            // given before the OK result is delivered.
            ShadowVpnService.setPrepareResult(null);
            activity.receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        // The callback runs on every poll while waiting for the service start, because the
        // permission request can come at any point before it.
        runService(test, screen, () -> {
            ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
            // Request code 12 is the app's notification permission request; it is granted in the
            // shadow and reported as granted (0).
            if (asked != null && asked.requestCode == 12) {
                shadowOf(test.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                main.onRequestPermissionsResult(12, asked.requestedPermissions, new int[] {0});
                // Clears the shadow's private record so later polls do not answer the same request
                // twice.
                ReflectionHelpers.setField(activity, "lastRequestedPermission", null);
            }
        });
    }

    /** Waits for the app to start the VPN service (doing whatever else is asked meanwhile), then runs it as the system would. */
    static void runService(AppTestBase test, View screen, Runnable meanwhile) {
        // A one-element array lets the lambda hand the found intent out, since it can capture only
        // effectively final locals.
        Intent[] start = new Intent[1];
        assertTrue(waitFor(() -> {
            meanwhile.run();
            return (start[0] = nextStart(test)) != null;
        }));
        // The service is created and started with the app's own intent, using flags 0 and start id
        // 1.
        service = Robolectric.buildService(KlykVpnService.class, start[0]).create().startCommand(0, 1);
        assertTrue(waitFor(() -> texts(screen).contains("Подключено")));
    }

    /** The system's end of the service (it may have stopped itself already), so no state outlives a test. */
    @After
    public void stopService() {
        destroyService();
    }

    static void destroyService() {
        // Null when this test never connected or the service was already destroyed.
        if (service != null) {
            service.destroy();
            assertTrue(waitFor(() -> KlykVpnService.state.equals("stopped")));
            service = null;
        }
    }

    /** The next start of the VPN service (other services, such as the analytics SDK's, are passed over). */
    static Intent nextStart(AppTestBase test) {
        // Consumes started services in queue order and drops any that are not the VPN service;
        // returns null once the queue is empty.
        for (Intent next; (next = shadowOf(test.app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(KlykVpnService.class.getName())) return next;
        }
        return null;
    }

    /** The seconds the "Осталось HH:MM:SS" label shows. */
    static long remaining(View screen) {
        // Each field needs exactly two digits; for example "Осталось 02:59:30" gives 2*3600 +
        // 59*60 + 30 = 10770. A failed find reports the screen's text.
        Matcher time = Pattern.compile("Осталось (\\d\\d):(\\d\\d):(\\d\\d)").matcher(texts(screen));
        assertTrue(texts(screen), time.find());
        return Long.parseLong(time.group(1)) * 3600 + Long.parseLong(time.group(2)) * 60 + Long.parseLong(time.group(3));
    }

    @Test
    public void tapConnectsCountsDownAndDisconnects() throws Exception {
        // The excluded package must be installed; the preferences also mark onboarding done, so
        // the main screen opens without it.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.browser";
        shadowOf(app.getPackageManager()).installPackage(other);
        app.getSharedPreferences("userflow", 0).edit().putBoolean("onboarded", true).putBoolean("smart", true)
                .putStringSet("excluded", Set.of("com.example.browser")).commit();
        MainActivity main = launch().get();
        View screen = main.getWindow().getDecorView();
        connect(this, main);

        long left = remaining(screen);
        // About three hours is expected: 10,800 s at most, with up to 100 s already spent.
        assertTrue(texts(screen), left > 10_700 && left <= 10_800);
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        // Ten minutes of main-looper time should take 600 s off the label, within 5 s.
        assertEquals(left - 600, remaining(screen), 5);
        assertTrue(waitFor(() -> "Защищённое подключение".equals(ConnectionFailureTest.notificationText(this))));
        assertEquals(List.of("com.example.browser"), ShadowVpnServiceBuilder.disallowed);

        // The stored connection id is set while connected and is expected to be emptied by the
        // disconnect; a failed load counts as not yet emptied.
        assertTrue(!new ProfileStore(app, true).connectionId.isEmpty());
        main.connectButton.button.performClick();
        // The tap makes the app send another start, which the test delivers with start id 2.
        service.withIntent(nextStart(this)).startCommand(0, 2);
        assertTrue(waitFor(() -> texts(screen).contains("Отключено")));
        assertTrue(waitFor(() -> {
            try {
                return new ProfileStore(app, true).connectionId.isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));

        connect(this, main);
        // Notification id 1; its first action must be the disconnect.
        Notification.Action stop = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).actions[0];
        assertEquals("Отключить", stop.title.toString());
        stop.actionIntent.send();
        service.withIntent(nextStart(this)).startCommand(0, 3);
        assertTrue(waitFor(() -> texts(screen).contains("Отключено")));
    }
}
