/*
 * Checks SupportLog's store in the "support_log" preferences, a JSON array of "seconds text"
 * strings. On each append, entries older than an hour or stamped in the future are dropped, and
 * calls to unlisted API paths are ignored. When the array passes 512 KiB the oldest entries go,
 * and truncated_at records when.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import app.core.util.SupportLog;

/** The support log sent with a support request: the last hour, at most 512 KiB. */
public class SupportLogTest extends AppTestBase {
    @Test
    public void logKeepsTheLastHourWithinTheSizeLimit() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("support_log", 0);
        long now = System.currentTimeMillis() / 1000;
        // Seeds three entries: 3,700 s old (past the hour), 3,500 s old (inside it) and 100 s
        // ahead; only the middle one survives the next append.
        prefs.edit().putString("events", new JSONArray(List.of(
                (now - 3_700) + " old", (now - 3_500) + " kept", (now + 100) + " future")).toString()).commit();
        SupportLog.logApiCall(app, "/v1/connection/prepare", "http_403", 12);
        // Only the listed API paths are logged.
        SupportLog.logApiCall(app, "/v1/events", "tls", 5);
        JSONArray events = SupportLog.events(app);
        assertEquals(2, events.length());
        assertEquals((now - 3_500) + " kept", events.getString(0));
        // "/v1/connection/prepare" with "http_403" and 12 becomes
        // api_connection_prepare_http_403_12ms: the slashes become underscores, the version prefix
        // goes, and the outcome and milliseconds are appended.
        assertTrue(events.getString(1).endsWith(" api_connection_prepare_http_403_12ms"));
        assertFalse(prefs.contains("truncated_at"));

        // Five entries of 120,000 UTF-8 bytes (60,000 chars) pass 512 KiB: the oldest goes.
        String big = "я".repeat(60_000);
        JSONArray full = new JSONArray();
        for (int i = 0; i < 5; i++) {
            // All five are stamped now, so age can't explain a drop; the index after the space
            // tells which entry went.
            full.put(now + " " + i + big);
        }
        prefs.edit().putString("events", full.toString()).commit();
        SupportLog.appendEvent(app, "sync_connected");
        events = SupportLog.events(app);
        assertEquals(5, events.length());
        // 5 × 120,000 bytes plus the new event is over 524,288, while four big entries (480,000)
        // plus the event fit, so only entry 0 is dropped.
        assertTrue(events.getString(0).startsWith(now + " 1"));
        assertTrue(events.getString(4).endsWith(" sync_connected"));
        assertTrue(prefs.getString("events", "").getBytes(StandardCharsets.UTF_8).length <= 512 * 1024);
        // truncated_at is in seconds, like the event stamps, and is set at the moment of the trim.
        assertTrue(Math.abs(prefs.getLong("truncated_at", 0) - now) <= 5);
    }
}
