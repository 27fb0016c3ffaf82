/*
 * Wraps JSON calls to the backend over HTTPS, using a bearer token and a base address that are
 * read once from AppSettings at construction. Callers use send, which delegates to request and
 * logs a failed call; request logs a successful one, so each call is logged once with its elapsed
 * time. cancel may run on another thread: it sets the volatile cancelled flag and disconnects the
 * connection held in activeConnection, and request checks that flag both before and after opening
 * a connection. disconnectPending and bootstrapProfile are higher-level calls that pass the JSON
 * reply to VpnStatusStore.recordSnapshot.
 */
package app.core.util;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import helpers.AnalyticsParams;
import net.HttpClientFactory;
import settings.AppSettings;

public final class ApiClient {
    public final AppSettings settings;
    public final String apiBaseUrl;

    public String token;
    public final String clientId;
    /**
     * Set only while request is running, so cancel can disconnect a read or write that is blocked;
     * volatile because cancel runs on another thread.
     */
    public volatile HttpsURLConnection activeConnection;
    /**
     * Nothing in this class clears it, so after cancel every later request on this instance fails
     * at once with InterruptedException.
     */
    public volatile boolean cancelled;
    /**
     * Elapsed-realtime value taken just before the URI is built; it is passed to recordSnapshot
     * along with the reply.
     */
    public long lastRequestTime;

    public ApiClient(AppSettings store) {
        settings = store;
        // Trailing slashes are stripped so that joining with a path that starts with "/" gives a
        // single slash; for example, a base ending in "//" loses both.
        apiBaseUrl = store.getString("api").replaceAll("/+$", "");
        token = store.getAccessToken();
        clientId = store.getClientId();
    }

    /**
     * start is taken here rather than in request, so the logged duration of a failure covers the
     * whole call; the exception is rethrown unchanged to the caller.
     */
    public final JSONObject send(JSONObject body, String method, String path) throws IOException, InterruptedException,
            URISyntaxException, JSONException {
        long start = SystemClock.elapsedRealtime();
        try {
            return request(method, path, body, start);
        } catch (Exception e) {
            // Any failure while cancelled is logged as "cancelled", whatever the exception type.
            SupportLog.logApiCall(settings.context, path, cancelled ? "cancelled" : SupportLog.errorKind(e),
                    SystemClock.elapsedRealtime() - start);
            throw e;
        }
    }

    public final void setAuthToken(String authToken) {
        token = authToken;
    }

    /**
     * Can be called from any thread; reading activeConnection into a local once keeps it from
     * turning null between the null check and disconnect. A disconnect that races the request
     * releasing the same connection can throw; the request is ending then, so that is ignored.
     */
    public final void cancel() {
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        try {
            if (connection != null) connection.disconnect();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Sends the disconnect for the connection id stored in the "pending_disconnect" setting, and
     * returns without a call when that setting is empty. A 401 reply is treated as done and the
     * marker is cleared; any other failure propagates before the marker is touched.
     */
    public final void disconnectPending() throws IOException, InterruptedException, URISyntaxException, JSONException {
        String id = settings.getString("pending_disconnect");
        if (id.isEmpty()) return;
        try {
            JSONObject response = send(new JSONObject().put("connection_id", id), "POST", "/v1/connection/disconnect");
            VpnStatusStore.recordSnapshot(settings.context, apiBaseUrl, "snapshot", response, clientId, lastRequestTime);
        } catch (HttpStatusException e) {
            // Any status other than 401 leaves the marker in place for a later attempt.
            if (e.statusCode != 401) throw e;
        }
        // Clear the marker only if it still holds this connection id
        synchronized (ProfileStore.class) {
            // Another thread may have stored a newer id while the request was in flight; removing
            // only on a match keeps that newer marker.
            if (id.equals(settings.getString("pending_disconnect"))) {
                settings.preferences.edit().remove("pending_disconnect").apply();
            }
        }
    }

    /**
     * Registers the installation with POST /v1/installations after first flushing any pending
     * disconnect, so a disconnect that fails with anything but 401 aborts the registration. The
     * reply is recorded as a snapshot; if recording fails, a support event is logged and the
     * exception is rethrown, so the caller never gets an unrecorded reply.
     */
    public final JSONObject bootstrapProfile(String invite) throws IOException, InterruptedException, URISyntaxException, JSONException {
        disconnectPending();
        JSONObject body = new JSONObject();
        // An empty invite sends an empty JSON body instead of an empty invite_code.
        if (!invite.isEmpty()) body.put("invite_code", invite);
        JSONObject json = send(body, "POST", "/v1/installations");
        try {
            VpnStatusStore.recordSnapshot(settings.context, apiBaseUrl, "snapshot", json, clientId, lastRequestTime);
        } catch (Exception e) {
            SupportLog.appendEvent(settings.context, "bootstrap_profile_failed_" + SupportLog.errorKind(e));
            throw e;
        }
        return json;
    }

    /**
     * Makes one HTTPS call and returns the reply parsed as a JSON object. A non-2xx status raises
     * HttpStatusException, a reply over the size limit raises IllegalStateException, and a body
     * that is not a JSON object raises JSONException. requestStart is used only for the success
     * log entry.
     */
    public final JSONObject request(String method, String path, JSONObject body, long requestStart) throws IOException, InterruptedException, URISyntaxException, JSONException {
        // Checked before any work, so a cancelled client or an interrupted thread never opens a
        // connection.
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        
        lastRequestTime = SystemClock.elapsedRealtime();
        URI uri = new URI(AnalyticsParams.concat(new StringBuilder(), apiBaseUrl, path));
        // The address must use https, have a host and have no user-info part; anything else is
        // rejected with a localized message before any connection is opened.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("Укажите HTTPS-адрес API в настройках.");
        }
        HttpsURLConnection connection = HttpClientFactory.openConnection(settings.context, uri.toURL());
        activeConnection = connection;
        // cancel may have run between the first check and storing activeConnection, in which case
        // it found nothing to disconnect; this second check closes that gap.
        if (cancelled) { 
            connection.disconnect(); 
            throw new InterruptedException(); 
        }
        
        connection.setConnectTimeout(10000); 
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx reply falls into the non-2xx branch below and
        // raises HttpStatusException.
        connection.setInstanceFollowRedirects(false); 
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                
                // Only the support endpoint sends a gzip-compressed body; closing the gzip stream
                // writes its trailer and also closes the underlying output stream.
                if (path.equals("/v1/support")) {
                    connection.setRequestProperty("Content-Encoding", "gzip");

                    OutputStream os = connection.getOutputStream();
                    try (OutputStream gzos = new GZIPOutputStream(os)) {
                        gzos.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                int retryAfterSeconds = 0;
                try {
                    // Retry-After is read as whole seconds and clamped to 0..300: "600" gives 300,
                    // "-5" gives 0, and a missing header or a date value fails to parse and stays
                    // 0.
                    retryAfterSeconds = Math.min(300, Math.max(0, Integer.parseInt(connection.getHeaderField("Retry-After"))));
                } catch (Exception ignored) {
                }
                throw new HttpStatusException(code, retryAfterSeconds);
            }
            
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                int totalRead = 0;
                while ((count = stream.read(buffer)) != -1) {
                    totalRead += count;
                    // The limit is checked before the chunk is kept, so reading stops as soon as
                    // the running total passes 2,000,000 bytes.
                    if (totalRead > 2000000) {
                        throw new IllegalStateException("Ответ слишком большой");
                    }
                    output.write(buffer, 0, count);
                }
                String data = output.toString(StandardCharsets.UTF_8.name());
                JSONObject result = new JSONObject(data);
                // Only successes are logged here; failures are logged by send.
                SupportLog.logApiCall(settings.context, path, "http_" + code, SystemClock.elapsedRealtime() - requestStart);
                return result;
            }
        } finally {
            // Runs on every path, errors included, so the connection is released and cancel no
            // longer finds it.
            connection.disconnect();
            activeConnection = null;
        }
    }
}
