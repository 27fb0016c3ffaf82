/*
 * Checks that the main screen shows its error dialogs one at a time. A refused VPN consent raises
 * the first error, and two failed Telegram link opens come right after it. Only the first dialog
 * shows; closing it brings up the link error, and the repeated link error is never shown.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.VpnService;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


@Config(qualifiers = "ru")
public class ErrorQueueTest extends AppTestBase {

    /** Two errors give one dialog; the second shows once the first is closed; a repeat is dropped. */
    @Test
    public void errorsShowOneAtATime() {
        MainActivity main = launch().get();
        assertTrue(waitFor(() -> main.telegramButton.getVisibility() == View.VISIBLE));
        // The user refuses the VPN consent...
        main.connectButton.button.performClick();
        // Cancelling the consent result is what raises the first error dialog.
        Shadows.shadowOf(main).receiveResult(VpnService.prepare(main), Activity.RESULT_CANCELED, null);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // ...then the Telegram link finds no app to open it, twice.
        Shadows.shadowOf(app).checkActivities(true);
        main.telegramButton.performClick();
        main.telegramButton.performClick();
        // Both link errors wait behind the open dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Чтобы подключиться, разрешите создание VPN в системном окне.", message(first));

        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the queue post the next dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        assertEquals("Не удалось открыть ссылку. Попробуйте позже.", message(second));

        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only two dialogs were ever shown, so the duplicate link error was dropped. A null
        // lastError means nothing is left queued.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertNull(main.pendingQueue.lastError);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
