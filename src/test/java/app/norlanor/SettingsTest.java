/*
 * Opens FlowActivity's pages through the "page" extra under the Russian locale. The theme picker
 * sets AppCompat's default night mode and stores it in the "userflow" preferences, and a later
 * start restores that mode. The auto-connect switch stores its flag, the smart-mode row starts the
 * "smart" page, and each page shows its expected text.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume, so its views exist when the
     * test looks them up.
     */
    static FlowActivity open(String page) {
        return Robolectric.buildActivity(FlowActivity.class, new Intent().putExtra("page", page)).setup().get();
    }

    @Test
    public void themePickerSetsAndKeepsNightMode() {
        FlowActivity flow = open("settings");
        find(flow.getWindow().getDecorView(), "Оформление. Как в системе").performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the theme list: the checks below expect MODE_NIGHT_NO and the stored value
        // "1", so this position is the light theme.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("1", app.getSharedPreferences("userflow", 0).getString("theme", ""));
        // The next start applies the saved mode before its views are made, and shows it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // Night mode was forced to YES just before, so getting NO back proves that the saved "1"
        // is applied on this start and is not left over from the pick.
        FlowActivity again = open("settings");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertNotNull(find(again.getWindow().getDecorView(), "Оформление. Светлая"));
    }

    @Test
    public void autoConnectSwitchAndSmartRow() {
        FlowActivity flow = open("settings");
        View root = flow.getWindow().getDecorView();
        find(root, "Подключаться при открытии приложения").performClick();
        assertTrue(app.getSharedPreferences("userflow", 0).getBoolean("auto", false));
        ((View) find(root, "Умный режим").getParent()).performClick();
        assertEquals("smart", shadowOf(app).getNextStartedActivity().getStringExtra("page"));
    }

    @Test
    public void everyPageOpens() {
        // Each pair is a page extra and a text that page must show; for onboarding that is its
        // "Далее" button, not a title.
        String[][] pages = {{"settings", "Настройки"}, {"support", "Поддержка"}, {"referral", "Приглашения"},
            {"smart", "Умный режим"}, {"onboarding", "Далее"}};
        for (String[] page : pages) {
            FlowActivity flow = open(page[0]);
            // The page name is the assertion message, so a failure names the page that lacked its
            // text.
            assertTrue(page[0], texts(flow.getWindow().getDecorView()).contains(page[1]));
        }
    }
}
