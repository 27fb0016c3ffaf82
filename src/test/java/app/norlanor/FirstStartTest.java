package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import settings.AppSettings;

public class FirstStartTest extends AppTestBase {

    /** First run: main screen, onboarding over it, registration and the events stream; no onboarding afterwards. */
    @Test
    public void firstStartRegistersAndOnboards() {
        MainActivity main = launch().get();
        View root = main.getWindow().getDecorView();
        assertTrue(texts(root).contains("Отключено"));
        ShadowApplication shadow = Shadows.shadowOf(app);
        Intent onboarding = shadow.getNextStartedActivity();
        assertEquals(FlowActivity.class.getName(), onboarding.getComponent().getClassName());
        assertEquals("onboarding", onboarding.getStringExtra("page"));

        // Registration on open: the server knows this installation and its snapshot reaches the screen.
        String token = new AppSettings(app).getAccessToken();
        assertTrue(waitFor(() -> server.knows(token) && main.timeText.getText().toString().equals("3 часа после подключения")));
        // A later change arrives through the events stream.
        server.setSetting("notice", "Плановые работы");
        try {
            assertTrue(waitFor(() -> texts(root).contains("Плановые работы")));
        } finally {
            server.setSetting("notice", "");
        }

        // "Далее" moves to the second slide, "Начать" completes onboarding.
        FlowActivity flow = Robolectric.buildActivity(FlowActivity.class, onboarding).setup().get();
        View page = flow.getWindow().getDecorView();
        assertTrue(texts(page).contains("1 из 2"));
        find(page, "Далее").performClick();
        assertTrue(texts(page).contains("2 из 2"));
        find(page, "Начать").performClick();
        assertTrue(flow.isFinishing());
        assertTrue(new AppSettings(app).getBoolean("onboarded"));

        // "Пропустить" completes it too.
        app.getSharedPreferences("userflow", 0).edit().putBoolean("onboarded", false).commit();
        FlowActivity skipped = Robolectric.buildActivity(FlowActivity.class, onboarding).setup().get();
        find(skipped.getWindow().getDecorView(), "Пропустить").performClick();
        assertTrue(skipped.isFinishing());
        assertTrue(new AppSettings(app).getBoolean("onboarded"));

        // Once onboarded, the next start opens no onboarding.
        main.finish();
        launch();
        Intent next;
        while ((next = shadow.getNextStartedActivity()) != null) {
            assertFalse("onboarding".equals(next.getStringExtra("page")));
        }
    }
}
