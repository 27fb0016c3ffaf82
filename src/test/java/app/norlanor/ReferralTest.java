/*
 * Tests for the referral page and server-sent texts. The page shows this installation's invite
 * code and how many friends registered with it. It shares or copies an invite link and applies a
 * friend's code, whether typed or arriving as a link. The open helper waits until the page's
 * loading ends, and status reads only a visible status line.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import app.core.util.VpnStatusStore;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "ru")
public class ReferralTest extends AppTestBase {

    static FlowActivity open(Intent intent) {
        FlowActivity flow = Robolectric.buildActivity(FlowActivity.class, intent).setup().get();
        // busy stays set while the page loads its info, so the fields are read only after it
        // clears.
        assertTrue(waitFor(() -> !flow.busy));
        return flow;
    }

    static String status(FlowActivity flow) {
        // A hidden status counts as empty, so stale text is never read.
        return flow.statusView.getVisibility() == View.VISIBLE ? flow.statusView.getText().toString() : "";
    }

    static void click(FlowActivity flow, String row) {
        ((View) find(flow.getWindow().getDecorView(), row).getParent()).performClick();
    }

    @Test
    public void referralPageShowsCodeCountsAndShares() throws Exception {
        FlowActivity first = open(new Intent().putExtra("page", "referral"));
        String code = first.codeView.getText().toString();
        assertEquals("0", first.invitedCountView.getText().toString());
        // A friend registers with this code.
        HttpsURLConnection friend = (HttpsURLConnection) new URL(server.baseUrl() + "/v1/installations").openConnection();
        friend.setRequestMethod("POST");
        friend.setRequestProperty("Authorization", "Bearer " + UUID.randomUUID());
        friend.setDoOutput(true);
        friend.getOutputStream().write(("{\"invite_code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, friend.getResponseCode());
        // A new page loads the info again, so the count must now read 1.
        FlowActivity flow = open(new Intent().putExtra("page", "referral"));
        assertEquals(code, flow.codeView.getText().toString());
        assertEquals("1", flow.invitedCountView.getText().toString());
        // The code is escaped with Uri.encode for the link's query.
        String link = "examplevpn://invite?code=" + Uri.encode(code);
        click(flow, "Поделиться");
        assertTrue(waitFor(() -> !flow.busy));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
        click(flow, "Скопировать ссылку");
        assertTrue(waitFor(() -> status(flow).equals("Скопировано.")));
        // "clipboard" is the value of Context.CLIPBOARD_SERVICE.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService("clipboard");
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void friendCodeIsApplied() {
        // "F" plus the first 7 characters of a UUID, uppercased, gives a fresh 8-character code on
        // each run.
        String code = "F" + UUID.randomUUID().toString().substring(0, 7).toUpperCase();
        server.addInvite(code);
        FlowActivity flow = open(new Intent().putExtra("page", "referral"));
        ((TextInputLayout) flow.inviteContainer.getChildAt(0)).getEditText().setText(" " + code.toLowerCase() + " ");
        find(flow.getWindow().getDecorView(), "Применить код").performClick();
        // The claim, then the reload of the page's info, leave the result on screen.
        assertTrue(waitFor(() -> !flow.busy && flow.inviteContainer.getVisibility() == View.GONE));
        assertEquals("Код применён.", status(flow));
    }

    @Test
    public void inviteLinkIsAppliedOnce() {
        String code = "L" + UUID.randomUUID().toString().substring(0, 7).toUpperCase();
        server.addInvite(code);
        // As when the main screen forwards a link: the installation is registered and its event stream open.
        Robolectric.buildActivity(FlowActivity.class, new Intent().putExtra("page", "settings")).setup();
        assertTrue(waitFor(() -> VpnStatusStore.get(app).connection != null));
        // An invite link on the settings page must switch it to the referral page and apply the
        // code.
        FlowActivity flow = open(new Intent().putExtra("page", "settings").setData(Uri.parse("klyk://invite?code=" + code)));
        assertEquals("referral", flow.page);
        assertTrue(waitFor(() -> !flow.busy && flow.inviteContainer.getVisibility() == View.GONE));
        assertEquals("Код применён.", status(flow));
        // The stored invite is emptied once applied, so it is not claimed again.
        assertEquals("", app.getSharedPreferences("userflow", 0).getString("invite", ""));
    }

    @Test
    public void serverTextsReachTheScreens() {
        server.setSetting("notice", "Плановые работы в 3:00");
        server.setSetting("support_text", "Опишите, что не работает.");
        // The finally block empties both texts so other tests do not see them.
        try {
            app.getSharedPreferences("userflow", 0).edit().putBoolean("onboarded", true).commit();
            MainActivity main = launch().get();
            assertTrue(waitFor(() -> main.noticeText.getVisibility() == View.VISIBLE
                && main.noticeText.getText().toString().equals("Плановые работы в 3:00")));
            FlowActivity support = open(new Intent().putExtra("page", "support"));
            assertTrue(texts(support.getWindow().getDecorView()).contains("Опишите, что не работает."));
        } finally {
            server.setSetting("notice", "");
            server.setSetting("support_text", "");
        }
    }
}
