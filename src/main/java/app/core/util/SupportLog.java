/*
 * Keeps a rolling support log of timestamped event strings in SharedPreferences and maps request
 * errors to short codes. Each read drops entries older than an hour or dated in the future; each
 * append trims the oldest entries until the JSON fits in 512 KiB and records when trimming
 * happened.
 */
package app.core.util;

import android.content.Context;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;

public abstract class SupportLog {
    private static final long MAX = 512 * 1024;
    private static final long TTL = 3_600;
    private static final String KEY = "events", TRUNCATED = "truncated_at";
    public static final Set<String> apiPaths = Set.of(
            "/v1/installations", "/v1/activation", "/v1/connection/prepare",
            "/v1/connection/confirmed", "/v1/connection/disconnect", "/v1/rewards/session",
            "/v1/rewards/claim", "/v1/referrals", "/v1/referrals/claim", "/v1/support");

    public static String errorKind(Exception error) {
        // Status codes outside 100 to 599 count as no HTTP response; others go to
        // ErrorMessages.prefixed with the "http_" prefix; unmatched errors fall through to
        // SyncEventReporter.
        return error instanceof HttpStatusException httpStatus
                ? (httpStatus.statusCode < 100 || httpStatus.statusCode > 599 ? "no_http_response"
                : ErrorMessages.prefixed(httpStatus.statusCode, "http_"))
                : error instanceof SSLException ? "tls"
                : error instanceof UnknownHostException ? "dns" : SyncEventReporter.classifyError(error);
    }

    public static synchronized JSONArray events(Context ctx) {
        var events = new JSONArray();
        try {
            var old = new JSONArray(ctx.getSharedPreferences("support_log", 0).getString(KEY, "[]"));
            var now = System.currentTimeMillis() / 1000;
            for (var index = 0; index < old.length(); index++) {
                var current = old.getString(index);
                // Each entry begins with epoch seconds and a space; an unparsable entry ends the
                // loop and only the entries kept so far are returned.
                var seconds = Long.parseLong(current.split(" ", 2)[0]);
                if (seconds >= now - TTL && seconds <= now) events.put(current);
            }
        } catch (Exception ignored) {
        }
        return events;
    }

    public static synchronized void appendEvent(Context ctx, String event) {
        var events = events(ctx);
        events.put(System.currentTimeMillis() / 1000 + " " + event);
        var truncated = false;
        // Removes from the front, which holds the oldest entries, until the encoded size fits.
        for (; events.toString().getBytes(StandardCharsets.UTF_8).length > MAX; truncated = true)
            events.remove(0);
        var editor = ctx.getSharedPreferences("support_log", 0).edit().putString(KEY, events.toString());
        if (truncated) editor.putLong(TRUNCATED, System.currentTimeMillis() / 1000);
        editor.apply();
    }

    public static void logApiCall(Context ctx, String path, String outcome, long durationMs) {
        // Only listed paths are logged; substring(4) drops "/v1/", so "/v1/connection/prepare"
        // with outcome "ok" and 120 ms logs "api_connection_prepare_ok_120ms".
        if (apiPaths.contains(path))
            appendEvent(ctx, "api_" + path.substring(4).replace('/', '_') + "_" + outcome + "_" + durationMs + "ms");
    }
}
