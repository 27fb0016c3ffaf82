/*
 * Runs the network and finishing steps of the rewarded-ad flow for DemoAdActivity, chosen by
 * taskType. Type 0 asks the server for a reward session, validates it, turns its remaining
 * lifetime into a local deadline and posts an AdLoadTask to the UI thread. Type 2 claims the
 * reward, retrying once when the failure qualifies. It then records the returned snapshot and
 * posts type 3 to the UI thread. There, the stored profile is checked, the claim is reported, the
 * session is cleared and the activity finishes with RESULT_OK. Types 0 and 2 block on network
 * calls and sleeps, and hand their UI work back through runOnUiThread.
 */
package app.core.util;

import android.app.Activity;

import app.norlanor.DemoAdActivity;
import settings.AppSettings;

import java.io.IOException;
import java.time.Instant;

import org.json.JSONObject;

public final class RewardTask implements Runnable {
    /**
     * 0 opens a session, 1 finishes with an error, 2 claims the reward, and any other value
     * finalizes the claim.
     */
    public final int taskType;
    public final DemoAdActivity activity;

    public RewardTask(DemoAdActivity activity, int taskType) {
        this.taskType = taskType;
        this.activity = activity;
    }

    @Override
    public final void run() {
        DemoAdActivity activity = this.activity;
        switch (taskType) {
            case 0:
                try {
                    JSONObject response = activity.apiBinding.send(new JSONObject().put("provider", "yandex").put("connection_id", activity.connectionId), "POST", "/v1/rewards/session");
                    String sessionId = response.getString("session_id");
                    long serverTime = Instant.parse(response.getString("server_time")).toEpochMilli();
                    long notBefore = Instant.parse(response.getString("not_before")).toEpochMilli();
                    long expiresAt = Instant.parse(response.getString("expires_at")).toEpochMilli();
                    // The session is rejected unless it has an id, belongs to this connection,
                    // does not start after it expires, and has not already expired by server time.
                    boolean valid = !sessionId.isEmpty() &&
                            activity.connectionId.equals(response.optString("connection_id"));
                    // For example, server_time 12:00:00 with expires_at 12:00:30 passes, while
                    // expires_at 12:00:00 throws.
                    if (!valid || notBefore > expiresAt || expiresAt <= serverTime) {
                        throw new IllegalStateException();
                    }
                    // The remaining lifetime is measured on the server's clock and added to the
                    // local request time, so device clock skew does not shift the deadline. For
                    // example, lastRequestTime 500000 with 30000 ms remaining gives 530000. On
                    // overflow, addExact throws and the error goes to onLoadError.
                    long localDeadline = Math.addExact(activity.apiBinding.lastRequestTime, expiresAt - serverTime);
                    activity.runOnUiThread(new AdLoadTask(activity, localDeadline, sessionId, expiresAt));
                    return;
                } catch (Exception e) {
                    activity.onLoadError(e);
                    return;
                }
            case 1:
                activity.finishWithError(ErrorMessages.localizedMessage(1));
                return;
            case 2:
                try {
                    JSONObject body = new JSONObject().put("session_id", activity.sessionId);
                    JSONObject responseJson;
                    try {
                        responseJson = activity.apiBinding.send(body, "POST", "/v1/rewards/claim");
                    } catch (Exception firstError) {
                        // One retry for throttling/unavailable responses (honouring a short server delay) or I/O errors
                        try {
                            long retryMs;
                            if (firstError instanceof HttpStatusException) {
                                HttpStatusException httpError = (HttpStatusException) firstError;
                                int code = httpError.statusCode;
                                // Only 425, 429 and 503 with a server delay of at most 10 seconds
                                // are retried. For example, retryAfter 0 waits 1000 ms, 7 waits
                                // 7000 ms, and 11 gives up.
                                if ((code == 425 || code == 503 || code == 429) && httpError.retryAfterSeconds <= 10) {
                                    retryMs = Math.max(1, httpError.retryAfterSeconds) * 1000L;
                                } else {
                                    // Rethrowing inside the inner try sends the original error to
                                    // the retryError handler, so it is reported exactly once.
                                    throw firstError;
                                }
                            } else if (firstError instanceof IOException) {
                                retryMs = 1000L;
                            } else {
                                throw firstError;
                            }
                            // An interruption during the wait throws InterruptedException, which
                            // is reported like any other retry failure.
                            Thread.sleep(retryMs);
                            responseJson = activity.apiBinding.send(new JSONObject().put("session_id", activity.sessionId), "POST", "/v1/rewards/claim");
                        } catch (Exception retryError) {
                            activity.onLoadError(retryError);
                            return;
                        }
                    }
                    ApiClient client = activity.apiBinding;
                    // The snapshot is stored before type 3 is posted, so the profile check in that
                    // step runs after it.
                    VpnStatusStore.recordSnapshot(activity, client.apiBaseUrl, "snapshot", responseJson, client.clientId, client.lastRequestTime);
                    activity.runOnUiThread(new RewardTask(activity, 3));
                } catch (Exception fetchError) {
                    activity.onLoadError(fetchError);
                }
                return;
            default:
                // If the activity is no longer alive, a late result does nothing, neither
                // finishing nor clearing the session.
                if (activity.isAlive()) {
                    try {
                        ProfileStore profile = new ProfileStore(activity, true);
                        // Finishes with an error unless the stored profile matches this API base
                        // and connection and grants access.
                        if (!profile.isApiBase(activity.apiBinding.apiBaseUrl) || !activity.connectionId.equals(profile.connectionId) || !profile.access) {
                            activity.finishWithError(ErrorMessages.localizedMessage(12));
                            return;
                        }
                    } catch (Exception e) {
                        activity.finishWithError(ErrorMessages.localizedMessage(3));
                        return;
                    }

                    try {
                        // Reporting is best effort: any failure, including reloading the profile,
                        // is ignored so the reward still completes.
                        Analytics.reportRewardClaim(activity, new ProfileStore(activity, true).accessPending ? "pending" : "confirmed", "yandex");
                    } catch (Exception ignored) {
                    }

                    new AppSettings(activity, 25).clearSession(activity.sessionId);
                    activity.destroyed = true;
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
        }
    }
}
