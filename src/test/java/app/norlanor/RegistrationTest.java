/*
 * Tests registration while the server pauses it or requires invites. The main screen first shows
 * the pause. Once the pause lifts, the panel asks for a code (status 428). A typed code, or a code
 * from a link of either scheme, is trimmed and uppercased, and on success the installation
 * registers and the stored invite is emptied. An unknown code gets status 422 and leaves the panel
 * open.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import settings.AppSettings;

public class RegistrationTest extends AppTestBase {

    /**
     * The server is shared across tests, so its registration flags are reset after each one.
     */
    @After
    public void openRegistration() {
        server.requireInvites(false);
        server.pauseRegistration(false);
    }

    /** Paused registration, then an invite typed into the main screen's panel. */
    @Test
    public void inviteCodeTypedRegisters() {
        server.requireInvites(true);
        server.pauseRegistration(true);
        server.addInvite("TYPED-01");
        MainActivity main = launch().get();
        View root = main.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(root).contains("Регистрация на паузе")));
        // The invite panel stays hidden while registration is paused.
        assertEquals(View.GONE, main.inviteLayout.getVisibility());

        // Without an invite the panel asks for one.
        server.pauseRegistration(false);
        find(root, "Проверить снова").performClick();
        // The state changes on the stream's thread; the screen follows on the main looper.
        assertTrue(waitFor(() -> !main.vpnState.busy && main.vpnState.code == 428
                && texts(root).contains("Введите код, который вам прислал пользователь Klyk VPN.")));

        // The spaces and lowercase check that the input is trimmed and uppercased before it is
        // sent.
        main.inviteInput.setText(" typed-01 ");
        find(root, "Зарегистрироваться").performClick();
        assertTrue(waitFor(() -> main.registrationSection.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.inviteSection.getVisibility());
        assertTrue(server.knows(new AppSettings(app).getAccessToken()));
        // An empty stored invite shows the code was used up rather than kept for later.
        assertEquals("", new AppSettings(app).getString("invite"));
    }

    /** Invite links of both schemes fill the field and register, their code taken as a typed one; an unknown code keeps the panel. */
    @Test
    public void inviteLinksApplyTheCode() {
        server.requireInvites(true);
        server.addInvite("LINKED-02");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("examplevpn://invite?code=UNKNOWN-02"))).setup();
        MainActivity main = controller.get();
        // The link's code fills the field as soon as setup finishes.
        assertEquals("UNKNOWN-02", main.inviteInput.getText().toString());
        assertTrue(waitFor(() -> !main.vpnState.busy && main.vpnState.code == 422
                && main.inviteSection.getVisibility() == View.VISIBLE));
        // The unknown code leaves this installation unregistered.
        assertFalse(server.knows(new AppSettings(app).getAccessToken()));

        // newIntent hands the second link to the same activity; its %20-encoded spaces decode to
        // spaces that must then be trimmed.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("klyk://invite?code=%20linked-02%20")));
        assertEquals("LINKED-02", main.inviteInput.getText().toString());
        assertTrue(waitFor(() -> main.registrationSection.getVisibility() == View.VISIBLE));
        assertTrue(server.knows(new AppSettings(app).getAccessToken()));
        assertEquals("", new AppSettings(app).getString("invite"));
    }
}
