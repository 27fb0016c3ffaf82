/*
 * Checks that the settings rows and the main screen's Telegram button open https pages with
 * ACTION_VIEW. With no server settings, the built-in pages open. Links sent by the server are
 * stored in the "userflow" preferences and replace them. A non-https link shows message 20 and
 * opens nothing, and the finally block resets the server settings for later tests.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.core.util.ErrorMessages;



import org.junit.Test;
import org.robolectric.Robolectric;

public class LinksTest extends AppTestBase {

    /**
     * setup() takes the settings page through create, start and resume.
     */
    static FlowActivity settings() {
        return Robolectric.buildActivity(FlowActivity.class, new Intent().putExtra("page", "settings")).setup().get();
    }

    /** Clicks the settings row and returns the https page it opened. */
    String openRow(FlowActivity flow, String row) {
        // Reads the next queued start, so any start left from before the click would be returned
        // instead.
        find(flow.getWindow().getDecorView(), row).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void rowsOpenDefaultPages() {
        FlowActivity flow = settings();
        assertEquals("https://examplevpn.example/terms", openRow(flow, "Условия использования. "));
        assertEquals("https://examplevpn.example/privacy", openRow(flow, "Политика конфиденциальности. "));
        assertEquals("https://t.me/examplevpnapp", openRow(flow, "Telegram-канал. "));
    }

    @Test
    public void serverLinksReachMainAndSettingsBrokenOneIsRefused() {
        server.setSetting("telegram_url", "https://t.me/klyk_news");
        server.setSetting("terms_url", "https://klyk.example/terms");
        server.setSetting("privacy_url", "https://klyk.example/privacy");
        try {
            SharedPreferences prefs = app.getSharedPreferences("userflow", 0);
            prefs.edit().putBoolean("onboarded", true).commit();
            MainActivity main = launch().get();
            // Waits for both the visible button and the stored server link, since the button can
            // appear before the link arrives.
            assertTrue(waitFor(() -> main.telegramButton.getVisibility() == View.VISIBLE
                && prefs.getString("telegram_url", "").equals("https://t.me/klyk_news")));
            // Drops the starts made during launch, so the next read belongs to the button.
            shadowOf(app).clearNextStartedActivities();
            main.telegramButton.performClick();
            Intent telegram = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, telegram.getAction());
            assertEquals("https://t.me/klyk_news", telegram.getDataString());
            FlowActivity flow = settings();
            assertEquals("https://klyk.example/terms", openRow(flow, "Условия использования. "));
            assertEquals("https://klyk.example/privacy", openRow(flow, "Политика конфиденциальности. "));
            // A link that is not https, sent while the page is open, shows message 20 and opens nothing.
            server.setSetting("privacy_url", "http://klyk.example/privacy");
            // The new link arrives while the page is open, so the test waits until it is stored
            // before tapping.
            assertTrue(waitFor(() -> prefs.getString("privacy_url", "").startsWith("http:")));
            find(flow.getWindow().getDecorView(), "Политика конфиденциальности. ").performClick();
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(ErrorMessages.localizedMessage(20), flow.queue.dialog);
        } finally {
            // Empty terms and privacy links bring back the built-in pages that the other test
            // expects.
            server.setSetting("telegram_url", "https://t.me/example_support");
            server.setSetting("terms_url", "");
            server.setSetting("privacy_url", "");
        }
    }
}
