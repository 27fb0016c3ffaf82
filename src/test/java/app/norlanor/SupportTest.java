package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.core.util.ErrorMessages;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SupportTest extends AppTestBase {
    /**
     * Searches only the direct children of contentLayout for a TextInputLayout with this hint; a
     * field nested deeper isn't found, and a missing hint fails the test with the hint as its
     * message.
     */
    static TextInputLayout field(FlowActivity flow, String hint) {
        for (int i = 0; i < flow.contentLayout.getChildCount(); i++) {
            if (flow.contentLayout.getChildAt(i) instanceof TextInputLayout layout && hint.contentEquals(layout.getHint())) {
                return layout;
            }
        }
        throw new AssertionError(hint);
    }

    @Test
    public void shortMessageIsRefusedValidOneIsSent() {
        FlowActivity flow = Robolectric.buildActivity(FlowActivity.class, new Intent().putExtra("page", "support")).setup().get();
        View send = find(flow.getWindow().getDecorView(), "Отправить обращение");
        int before = server.tickets().size();
        // The spaces around "help" don't get it through: the page refuses it with message 17 and
        // busy stays false, so nothing is sent.
        field(flow, "Сообщение").getEditText().setText("  help  ");
        send.performClick();
        assertFalse(flow.busy);
        assertEquals(ErrorMessages.localizedMessage(17), flow.queue.dialog);
        field(flow, "Сообщение").getEditText().setText("VPN не подключается с утра");
        field(flow, "Email или Telegram для ответа").getEditText().setText("@klyk_user");
        send.performClick();
        // Sending runs in the background; busy turns false again once the server has answered.
        assertTrue(waitFor(() -> !flow.busy));
        List<String> tickets = server.tickets();
        assertEquals(before + 1, tickets.size());
        String ticket = tickets.get(tickets.size() - 1);
        assertTrue(ticket, ticket.contains("\"message\":\"VPN не подключается с утра\"") && ticket.contains("\"contact\":\"@klyk_user\"")
            && ticket.contains("\"app_version\":\"0.18.2\""));
        // The page shows the ticket id the server gave, and the message field is cleared.
        assertEquals(String.format(Locale.ROOT, "Обращение принято. Номер: T%06d", tickets.size()), flow.statusView.getText().toString());
        assertEquals("", field(flow, "Сообщение").getEditText().getText().toString());
    }
}
