package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.core.util.ProfileStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@Config(qualifiers = "ru")
public class RewardTest extends AppTestBase {
    MainActivity main;

    /** Connects through the main screen: registration, the connect button, the service's tunnel and confirmation. */
    void connect() {
        Shadows.shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ShadowVpnService.setPrepareResult(null);
        main = launch().get();
        View screen = main.getWindow().getDecorView();
        boolean ok = waitFor(() -> find(screen, "Включить. Отключено") != null && texts(screen).contains("3 часа"));
        System.out.println("screen1: " + texts(screen) + " / " + main.connectButton.button.getContentDescription());
        assertTrue(ok);
        find(screen, "Включить. Отключено").performClick();
        assertTrue(waitFor(() -> Shadows.shadowOf(app).peekNextStartedService() != null));
        Intent start = Shadows.shadowOf(app).getNextStartedService();
        Robolectric.buildService(KlykVpnService.class, start).create().startCommand(0, 1);
        assertTrue(waitFor(() -> KlykVpnService.state.equals("running")
                && new ProfileStore(app, true).canReward(server.baseUrl())));
    }

    @Test
    public void addHour() {
        connect();
        View screen = main.getWindow().getDecorView();
        System.out.println("screen: " + texts(screen));
    }
}
