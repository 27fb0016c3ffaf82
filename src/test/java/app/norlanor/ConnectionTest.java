package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Set;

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
    static ServiceController<KlykVpnService> service;

    /** Taps the connect button and answers what the system asks (VPN consent, notifications), then runs the service. */
    static void connect(AppTestBase test, MainActivity main) {
        View screen = main.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(screen).contains("Отключено")));
        main.connectButton.button.performClick();
        ShadowActivity activity = shadowOf(main);
        ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
        if (consent != null) {
            assertEquals(11, consent.requestCode);
            ShadowVpnService.setPrepareResult(null);
            activity.receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        Intent[] start = new Intent[1];
        assertTrue(waitFor(() -> {
            ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
            if (asked != null && asked.requestCode == 12) {
                shadowOf(test.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                main.onRequestPermissionsResult(12, asked.requestedPermissions, new int[] {0});
                ReflectionHelpers.setField(activity, "lastRequestedPermission", null);
            }
            start[0] = shadowOf(test.app).getNextStartedService();
            return start[0] != null;
        }));
        service = Robolectric.buildService(KlykVpnService.class, start[0]).create().startCommand(0, 1);
        assertTrue(waitFor(() -> texts(screen).contains("Подключено")));
    }

    @Test
    public void tapConnectsCountsDownAndDisconnects() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.browser";
        shadowOf(app.getPackageManager()).installPackage(other);
        app.getSharedPreferences("userflow", 0).edit().putBoolean("onboarded", true).putBoolean("smart", true)
                .putStringSet("excluded", Set.of("com.example.browser")).commit();
        MainActivity main = launch().get();
        View screen = main.getWindow().getDecorView();
        connect(this, main);

        assertTrue(texts(screen), texts(screen).contains("Осталось 02:59:"));
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(texts(screen), texts(screen).contains("Осталось 02:49:"));
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Защищённое подключение", shown.extras.getString(Notification.EXTRA_TEXT));
        Object config = ReflectionHelpers.getField(ShadowVpnServiceBuilder.established, "mConfig");
        assertEquals(List.of("com.example.browser"), ReflectionHelpers.getField(config, "disallowedApplications"));

        String connection = new ProfileStore(app, true).connectionId;
        assertTrue(!connection.isEmpty());
        main.connectButton.button.performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(waitFor(() -> texts(screen).contains("Отключено")));
        assertTrue(waitFor(() -> {
            try {
                return new ProfileStore(app, true).connectionId.isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));

        connect(this, main);
        Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("Отключить", stop.title.toString());
        stop.actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(waitFor(() -> texts(screen).contains("Отключено")));
    }
}
