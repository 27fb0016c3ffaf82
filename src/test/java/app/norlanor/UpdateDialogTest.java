package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


public class UpdateDialogTest extends AppTestBase {

    /** A server that needs a newer app gets the non-cancelable update dialog, again after each dismissal. */
    @Test
    public void tooOldClientGetsUpdateDialog() {
        // 0.19 is above this build's 0.18.2, so the client counts as too old.
        server.setSetting("android_min_app_version", "0.19");
        server.setSetting("android_update_url", "https://example.com/klyk.apk");
        // The finally clears both settings, so a failing assertion doesn't leave the server
        // demanding an update.
        try {
            MainActivity main = launch().get();
            assertTrue(waitFor(() -> main.updateDialog != null && main.updateDialog.isShowing()));
            AlertDialog dialog = main.updateDialog;
            assertEquals("Эта версия больше не поддерживается. Скачай новую версию, чтобы продолжить.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertFalse(Shadows.shadowOf(dialog).isCancelable());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent download = Shadows.shadowOf(app).getNextStartedActivity();
            // Other activities may be started before the view intent, so the started intents are
            // skipped until the ACTION_VIEW one.
            while (download != null && !Intent.ACTION_VIEW.equals(download.getAction())) {
                download = Shadows.shadowOf(app).getNextStartedActivity();
            }
            assertEquals("https://example.com/klyk.apk", download.getDataString());
            // A different dialog object that is showing proves the screen put the dialog back
            // after the button closed the first one.
            assertTrue(waitFor(() -> main.updateDialog != null && main.updateDialog != dialog && main.updateDialog.isShowing()));
        } finally {
            server.setSetting("android_min_app_version", "");
            server.setSetting("android_update_url", "");
        }
    }
}
