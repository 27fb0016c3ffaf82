/*
 * Filters analytics events before they are queued. track drops everything while reporting is
 * disabled and drops events that fail parameter validation. It also suppresses a repeat of the
 * last sync state, connection phase or reward phase, and caps sync events per time window. Events
 * that pass are handed to Analytics.executor as an ActionTask stamped with the current epoch. The
 * last-seen fields are shared state, guarded by the instance lock that isEnabled and track hold.
 * classifyError maps an exception to a coarse category name.
 */
package app.core.util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public final class SyncEventReporter {
    public String lastPhase;
    public String lastState;
    public long lastSyncTime;
    public int syncCount;
    public boolean enabled;
    public String rewardPhase;
    public static String classifyError(Exception error) {
        // Order matters: SocketTimeoutException is an IOException, so checking it first labels it
        // timeout instead of network.
        if (error instanceof TimeoutException || error instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (error instanceof IOException) {
            return "network";
        }
        if (error instanceof SecurityException) {
            return "permission";
        }
        if (error instanceof JSONException || error instanceof IllegalArgumentException) {
            return "configuration";
        }
        if (error instanceof InterruptedException) {
            return "cancelled";
        }
        return "unknown";
    }
    public final synchronized boolean isEnabled() {
        return enabled;
    }
    public final synchronized void track(String eventName, Map<String, Object> params, long monotonic) {
        if (!enabled) {
            return;
        }
        // A null result from validation drops the event before any deduplication state is touched.
        Map<String, Object> allowed = AppHelpers.validateEventParams(eventName, params);
        if (allowed == null) {
            return;
        }
        if (eventName.equals("service_sync")) {
            String state = (String) allowed.get("state");
            if (state.equals(lastState)) {
                return;
            }
            // The state is recorded before the rate check, so a change that is capped still
            // updates lastState, and a later repeat stays suppressed.
            lastState = state;
            // At most 10 sync events per 10-minute window
            if (lastSyncTime == Long.MIN_VALUE ||
                    monotonic - lastSyncTime >= 600_000L) {
                lastSyncTime = monotonic;
                syncCount = 0;
            }
            // For example, if the window starts at 0, the first ten state changes before 600000
            // are sent and later ones are dropped until a change at or after 600000 resets the
            // count.
            if (syncCount >= 10) {
                return;
            }
            syncCount++;
        } else if (eventName.equals("vpn_connection")) {
            String phase = (String) allowed.get("phase");
            if (phase.equals(lastPhase)) {
                return;
            }
            lastPhase = phase;
        } else if (eventName.equals("reward_claim")) {
            String phase = (String) allowed.get("phase");
            // Once a claim is confirmed, only started is accepted, so a new claim can begin but no
            // later phase replaces the confirmation.
            if (phase.equals(rewardPhase) || rewardPhase.equals("confirmed") && !phase.equals("started")) {
                return;
            }
            rewardPhase = phase;
        }
        // A failure to queue the event is swallowed, but the deduplication fields above have
        // already been updated.
        try {
            long generation = Analytics.epoch;
            Analytics.executor.execute(new ActionTask(generation, eventName, allowed, 0));
        } catch (RuntimeException ignored) {
        }
    }
}
