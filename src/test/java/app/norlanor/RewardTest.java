package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import app.core.util.ErrorMessages;
import app.core.util.ProfileStore;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import settings.AppSettings;

/** "+1 час": the rewarded ad screen (request 14), its claim and the time it adds on the main screen. */
@Config(qualifiers = "ru")
public class RewardTest extends AppTestBase {
    MainActivity main;

    /** Connects as a user does: the connect button, then the service's tunnel and the confirmed connection. */
    void connect() {
        Shadows.shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ShadowVpnService.setPrepareResult(null);
        main = launch().get();
        View screen = main.getWindow().getDecorView();
        find(screen, "Включить. Отключено").performClick();
        // The VPN service's start, not the analytics SDK's services that may be started before it.
        ConnectionTest.runService(this, screen, () -> { });
        assertTrue(waitFor(() -> new ProfileStore(app, true).canReward(server.baseUrl())));
        assertTrue(waitFor(() -> texts(screen).contains("+1 час")));
    }

    /**
     * Stops the service, so the next test starts with none.
     */
    @After
    public void leave() {
        ConnectionTest.destroyService();
    }

    /** Taps "+1 час", runs the screen it starts until it finishes (or taps "Закрыть" once closeWhen holds), and hands back its result. */
    DemoAdActivity openReward(BooleanSupplier closeWhen) {
        find(main.getWindow().getDecorView(), "+1 час").performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(14, started.requestCode);
        ActivityController<DemoAdActivity> controller = Robolectric.buildActivity(DemoAdActivity.class, started.intent).setup();
        assertTrue(waitFor(() -> controller.get().isFinishing() || closeWhen.getAsBoolean()));
        if (!controller.get().isFinishing()) {
            find(controller.get().getWindow().getDecorView(), "Закрыть").performClick();
        }
        controller.pause().stop().destroy();
        ShadowActivity ad = Shadows.shadowOf(controller.get());
        Shadows.shadowOf(main).receiveResult(started.intent, ad.getResultCode(), ad.getResultIntent());
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    long remaining() {
        return main.profile.accessRemainingMillis(server.baseUrl());
    }

    /** The error the main screen shows for a failed reward: the screen's ad_error, in the error dialog. */
    void assertShown(DemoAdActivity activity, String message) {
        ShadowActivity ad = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_CANCELED, ad.getResultCode());
        assertEquals(message, ad.getResultIntent().getStringExtra("ad_error"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(message));
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void adAddsAnHour() {
        connect();
        long before = remaining();
        ShadowActivity ad = Shadows.shadowOf(openReward(() -> false));
        assertEquals(Activity.RESULT_OK, ad.getResultCode());
        long grown = remaining() - before;
        assertTrue(grown > 3_570_000 && grown <= 3_600_000);
        assertTrue(texts(main.getWindow().getDecorView()).contains("Осталось 03:59:"));
        assertEquals("", new AppSettings(app).getString("completed_reward"));
    }

    @Test
    public void refusedClosedSavedAndUnavailable() {
        connect();
        long before = remaining();
        // A claim the server refuses comes back as its message, and the saved session is dropped.
        server.refuseClaims(true);
        try {
            assertShown(openReward(() -> false), ErrorMessages.localizedMessage(12));
        } finally {
            server.refuseClaims(false);
        }
        assertEquals("", new AppSettings(app).getString("completed_reward"));
        // Closed before the ad: cancelled, nothing granted, nothing shown.
        ShadowActivity closed = Shadows.shadowOf(openReward(() -> true));
        assertEquals(Activity.RESULT_CANCELED, closed.getResultCode());
        assertNull(closed.getResultIntent());
        assertTrue(Math.abs(remaining() - before) < 10_000);
        // Closed once the watched ad is saved, while the claim waits for the server's not_before: the session stays
        // saved, and the next open confirms it without a new ad.
        openReward(() -> !new AppSettings(app).getString("completed_reward").isEmpty());
        assertTrue(Math.abs(remaining() - before) < 10_000);
        DemoAdActivity resumed = openReward(() -> false);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(resumed).getResultCode());
        assertFalse(resumed.adRequested);
        assertTrue(remaining() - before > 3_570_000);
        assertEquals("", new AppSettings(app).getString("completed_reward"));
        // No ad for the unit the server names: message 8.
        server.setSetting("android_rewarded_id", " ");
        try {
            assertTrue(waitFor(() -> new ProfileStore(app, true).rewardedId.isBlank()));
            assertShown(openReward(() -> false), ErrorMessages.localizedMessage(8));
        } finally {
            server.setSetting("android_rewarded_id", "demo-rewarded-yandex");
        }
    }
}
