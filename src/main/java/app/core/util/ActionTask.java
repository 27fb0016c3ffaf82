/*
 * Runs one of several jobs chosen by kind, using the epoch captured at submission to tell whether
 * the job is still wanted. Kind 0 sends a single analytics event to AppMetrica. Kind 1 is a
 * long-lived loop on its own thread: it registers the installation when needed, opens an HTTPS
 * event stream and hands it to the stream reader, then reconnects after a jittered, doubling
 * delay. It stops once the owner's epoch moves on, on a fatal registration status, or when
 * interrupted. Other kinds forward their stored objects to callbacks.
 */
package app.core.util;

import android.os.SystemClock;
import android.util.Log;

import net.HttpClientFactory;

import kotlin.jvm.functions.Function0;

import io.appmetrica.analytics.AppMetrica;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import yads.c06;
import yads.m72;

/**
 * Every field is final and set by a constructor, and what payload and extra hold depends on kind,
 * so run casts them to the types that kind expects.
 */
public final class ActionTask implements Runnable {
    /**
     * Holds the event parameter map for kind 0, the owning VpnStatusStore for kind 1, the value
     * passed to the callback for kind 2, and the second Function0 for any other kind.
     */
    public final Object extra;
    /**
     * Compared with Analytics.epoch for kind 0 and with owner.epoch for kind 1. Once those differ
     * the task is stale and does nothing more. Other kinds only pass it on.
     */
    public final long epoch;
    /**
     * Holds the event name for kind 0, the API base URL for kind 1, the callback for kind 2, and
     * the first Function0 for any other kind.
     */
    public final Object payload;
    // 0: analytics event, 1: sync event stream, 2 and up: forwarded callbacks.
    public final int kind;

    /**
     * Callers must pair kind with matching object types. For example, kind 0 with a non-String
     * payload fails with ClassCastException only later, when run executes.
     */
    public ActionTask(long epochAtSubmission, Object payload, Object extra, int kind) {
        this.kind = kind;
        epoch = epochAtSubmission;
        this.payload = payload;
        this.extra = extra;
    }

    public ActionTask(VpnStatusStore owner, long epochAtSubmission, String apiBase) {
        kind = 1;
        extra = owner;
        epoch = epochAtSubmission;
        payload = apiBase;
    }

    public ActionTask(c06 callback, Object errorCode, long epochAtSubmission) {
        kind = 2;
        payload = callback;
        extra = errorCode;
        epoch = epochAtSubmission;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> {
                long capturedEpoch = epoch;
                String capturedName = (String) payload;
                Map capturedParams = (Map) extra;
                // Events queued before the analytics epoch changed are dropped.
                if (capturedEpoch == Analytics.epoch && Analytics.state.isEnabled() && Analytics.ready) {
                    try {
                        AppMetrica.reportEvent(capturedName, capturedParams);
                    } catch (RuntimeException | LinkageError ignored) {
                        // AppMetrica unavailable; the event is dropped
                    }
                }
            }
            case 1 -> {
                VpnStatusStore owner = (VpnStatusStore) extra;
                String apiBase = (String) payload;
                String clientId = owner.settings.getClientId();
                String token = owner.settings.getAccessToken();
                Random random = new Random();
                // Holder shared with the stream event handler.
                String[] revision = {""};
                // Sets the delay ceiling in seconds. Each retry doubles it up to a cap of 30 (1,
                // 2, 4, 8, 16, 30).
                int backoffSeconds = 1;
                // Stays false until bootstrapProfile succeeds under the current epoch. A later 401
                // sets it back to false, so the next pass registers again before streaming.
                boolean registered = false;
                // Another thread ends this loop by changing owner.epoch. The loop also re-checks
                // the epoch after every blocking step, because the change may come mid-request.
                while (epoch == owner.epoch) {
                    HttpsURLConnection connection = null;
                    // Stays -1 unless a 200 event stream was opened, so a pass that fails earlier
                    // counts as connected for 0 ms and never resets the backoff.
                    long connectedAt = -1L;
                    int retryAfterSeconds = 0;
                    Exception failure = null;
                    try {
                        try {
                            URI uri = new URI(apiBase + "/v1/events");
                            // A base URL that is not https, has no host, or carries user info, a
                            // query or a fragment throws here. It is handled like any other
                            // failure, so the loop retries.
                            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                                    || uri.getUserInfo() != null || uri.getRawQuery() != null
                                    || uri.getFragment() != null) {
                                throw new IllegalArgumentException();
                            }
                            if (!registered) {
                                String invite = owner.settings.getString("invite");
                                JSONObject response = new ApiClient(owner.settings).bootstrapProfile(invite);
                                String newRevision = VpnStatusStore.revisionOf(response);
                                // The epoch check and the updates after it happen under the
                                // owner's lock, so a stale task cannot overwrite status set for a
                                // newer epoch.
                                synchronized (owner) {
                                    if (epoch != owner.epoch) {
                                        return;
                                    }
                                    JSONObject installation = response.optJSONObject("installation");
                                    // The invite is consumed once the server reports it as the referrer.
                                    if (!invite.isEmpty() && installation != null
                                            && invite.equals(installation.optString("referrer"))
                                            && invite.equals(owner.settings.getString("invite"))) {
                                        owner.settings.putString("invite", "");
                                    }
                                    owner.setStatus(0, epoch, "");
                                    // The revision from the bootstrap response goes into the
                                    // shared holder and is sent as the revision header below. The
                                    // SyncState built from the same array receives it as well.
                                    revision[0] = newRevision;
                                    registered = true;
                                }
                            } else if (!owner.settings.getString("pending_disconnect").isEmpty()) {
                                // Once registered, a stored pending disconnect is sent to the
                                // server before each reconnect.
                                new ApiClient(owner.settings).disconnectPending();
                            }
                            connection = HttpClientFactory.openConnection(owner.context, uri.toURL());
                            boolean stale;
                            // The connection is published on the owner only while the epoch is
                            // current, so other code holding the lock can find it and close it. A
                            // stale task closes its own connection and exits.
                            synchronized (owner) {
                                stale = epoch != owner.epoch;
                                if (!stale) {
                                    owner.connection = connection;
                                }
                            }
                            if (stale) {
                                connection.disconnect();
                                return;
                            }
                            connection.setConnectTimeout(10000);
                            // A stream read that waits longer than 35 s fails with a timeout,
                            // which ends this pass and leads to a reconnect.
                            connection.setReadTimeout(35000);
                            // Redirects are not followed, so a 3xx reply lands in the non-200
                            // branch.
                            connection.setInstanceFollowRedirects(false);
                            connection.setRequestProperty("Authorization", "Bearer " + token);
                            connection.setRequestProperty("Accept", "text/event-stream");
                            connection.setRequestProperty("X-Klyk-Revision", revision[0]);
                            int responseCode = connection.getResponseCode();
                            if (responseCode != 200) {
                                int retryAfter;
                                try {
                                    // Takes Retry-After only as whole seconds and clamps it to
                                    // 0..300. For example "600" gives 300 and "-5" gives 0. A
                                    // missing or non-numeric value (such as an HTTP date) makes
                                    // parseInt throw, which gives 0.
                                    retryAfter = Math.min(300,
                                            Math.max(0, Integer.parseInt(connection.getHeaderField("Retry-After"))));
                                } catch (Exception e) {
                                    retryAfter = 0;
                                }
                                throw new HttpStatusException(responseCode, retryAfter);
                            }
                            // A 200 reply that is not an event stream is treated as a failure and
                            // retried.
                            if (connection.getContentType() == null
                                    || !connection.getContentType().startsWith("text/event-stream")) {
                                throw new IllegalStateException();
                            }
                            connectedAt = SystemClock.elapsedRealtime();
                            SupportLog.appendEvent(owner.context, "sync_connected");
                            Analytics.track("service_sync", ErrorMessages.syncConnectedParams());
                            owner.publishState(epoch);
                            InputStream inputStream = connection.getInputStream();
                            Charset charset = StandardCharsets.UTF_8;
                            InputStreamReader reader = new InputStreamReader(inputStream, charset);
                            // Blocks while events arrive and returns when the server ends the
                            // stream. Read errors leave through the catch below.
                            ViewUtils.readEventStream(new BufferedReader(reader),
                                    new SyncState(owner, epoch, apiBase, clientId, revision));
                            if (epoch == owner.epoch) {
                                SupportLog.appendEvent(owner.context, "sync_eof");
                            }
                        } catch (Exception e) {
                            failure = e;
                        }
                        if (failure != null) {
                            // A stale task exits quietly without logging or changing status.
                            if (epoch != owner.epoch) {
                                if (connection != null) connection.disconnect();
                                return;
                            }
                            if (failure instanceof HttpStatusException) {
                                HttpStatusException httpError = (HttpStatusException) failure;
                                if (!registered) {
                                    int status = httpError.statusCode;
                                    // Before registration, these three statuses are final: the
                                    // code is stored as the owner's status and the task ends
                                    // without retrying.
                                    if (status == 403 || status == 422 || status == 428) {
                                        owner.setStatus(status, epoch, "");
                                        if (connection != null) connection.disconnect();
                                        return;
                                    }
                                }
                                retryAfterSeconds = httpError.retryAfterSeconds;
                                if (httpError.statusCode == 401) {
                                    registered = false;
                                }
                            }
                            // While still unregistered, if the owner shows a nonzero code, is busy
                            // or has a pending message, the error is shown through setStatus and
                            // the task stops. The message comes from the HTTP exception or from a
                            // fixed localized message.
                            if (!registered && (owner.code != 0 || owner.busy
                                    || !owner.pendingMessage.isEmpty())) {
                                owner.setStatus(owner.code, epoch,
                                        failure instanceof HttpStatusException
                                                ? failure.getMessage() : ErrorMessages.localizedMessage(1));
                                if (connection != null) connection.disconnect();
                                return;
                            }
                            // Any other failure is logged and the state republished. Control then
                            // falls through to the retry delay.
                            String reason = SupportLog.errorKind(failure);
                            SupportLog.appendEvent(owner.context, "sync_unavailable_" + reason);
                            Analytics.track("service_sync", ErrorMessages.syncUnavailableParams());
                            Log.w("KlykUpdates", "Stream interrupted: " + failure.getClass().getSimpleName());
                            owner.publishState(epoch);
                        }
                    } catch (Throwable t) {
                        if (connection != null) connection.disconnect();
                        throw t;
                    }
                    // The connection is closed after every pass, whether it succeeded or failed.
                    if (connection != null) connection.disconnect();

                    if (epoch != owner.epoch) {
                        return;
                    }
                    long connectedFor = 0L;
                    if (connectedAt >= 0L) {
                        connectedFor = SystemClock.elapsedRealtime() - connectedAt;
                    }
                    // A stream that stayed up for 30 seconds resets the backoff.
                    if (connectedFor >= 30000L) {
                        backoffSeconds = 1;
                    }
                    // The delay is the larger of Retry-After and a random value in [500,
                    // backoff*1000+499] ms. With backoff 4 and no Retry-After the delay falls in
                    // 500..4499 ms. A Retry-After of 120 forces at least 120000 ms.
                    long delay = Math.max(retryAfterSeconds * 1000L, random.nextInt(backoffSeconds * 1000) + 500L);
                    backoffSeconds = Math.min(30, backoffSeconds * 2);
                    SupportLog.appendEvent(owner.context, "sync_retry_" + delay + "ms_after_" + connectedFor + "ms");
                    try {
                        // Interrupting the thread while it sleeps ends the task.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            // Calls the callback with the stored value and the epoch.
            case 2 -> ((c06) payload).a(extra, epoch);
            // Passes the epoch and both stored functions to m72.a.
            default -> m72.a(epoch, (Function0) payload, (Function0) extra);
        }
    }
}
