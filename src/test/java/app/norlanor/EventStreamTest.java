package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import app.core.util.ProfileStore;
import app.core.util.SyncState;
import app.core.util.ViewUtils;
import app.core.util.VpnStatusStore;

/** The /v1/events parser, fed prepared text as the sync job feeds it the server's stream. */
public class EventStreamTest extends AppTestBase {
    private static String snapshot(String revision) {
        return "{\"status\":\"ready\",\"access\":false,\"access_pending\":false,\"access_until\":\"\","
                + "\"access_lease_until\":\"\",\"hour_pending\":false,\"reward_available\":false,\"revision\":\""
                + revision + "\",\"profile_revision\":1,\"servers\":[],\"server_time\":\"2030-01-01T00:00:00Z\","
                + "\"rules\":{\"version\":1,\"direct\":{\"domains\":[],\"domain_suffixes\":[]}}}";
    }

    private static void read(String text, SyncState state) throws Exception {
        ViewUtils.readEventStream(new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)), state);
    }

    @Test
    public void streamLinesEventsAndLimits() throws Exception {
        VpnStatusStore store = VpnStatusStore.get(app);
        String[] revision = {""};
        SyncState state = new SyncState(store, store.epoch, server.baseUrl(), "client-1", revision);
        // CRLF, CR and LF all end lines; comments, other events and unnamed ones are not applied
        // (their data is no snapshot, so applying them would throw). Data lines join with \n.
        read(": keep-alive\r\nevent: ping\r\ndata: {}\r\n\r\n"
                + "event: snapshot\rdata: " + snapshot("a\rdata: b") + "\r\r"
                + "data: not json\n\n", state);
        assertEquals("a\nb", revision[0]);
        assertEquals("a\nb", new ProfileStore(store.context, true).revision);
        read("event: ready\ndata: " + snapshot("2") + "\n\n", state);
        assertEquals("2", revision[0]);
        // A job whose generation has passed applies nothing.
        read("event: snapshot\ndata: " + snapshot("3") + "\n\n",
                new SyncState(store, store.epoch + 1, server.baseUrl(), "client-1", revision));
        assertEquals("2", revision[0]);

        // 2,000,000 chars at most per line and per event's data (the joining \n counts).
        String half = "x".repeat(1_000_000);
        read(":" + "x".repeat(1_999_999) + "\ndata: " + half + "\ndata: " + half.substring(1) + "\n\n", state);
        assertThrows(IOException.class, () -> read(":" + "x".repeat(2_000_000) + "\n", state));
        assertThrows(IOException.class, () -> read("data: " + half + "\ndata: " + half + "\n\n", state));
    }
}
