/*
 * Background half of the main screen's requests. Action 0 sends POST /v1/connection/prepare and
 * records the reply as a snapshot; any other action runs bootstrapProfile, which flushes a pending
 * disconnect and records its own snapshot. The outcome is posted to the UI thread as
 * MainStateUpdate or MainErrorUpdate with the same action and generation, so stale results can be
 * dropped there.
 */
package app.core.util;

import app.norlanor.MainActivity;

import org.json.JSONObject;

public final class ConnectTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final ApiClient apiClient;
    public final long generation;

    public ConnectTask(MainActivity activity, ApiClient apiClient, long generation, int action) {
        this.action = action;
        this.activity = activity;
        this.apiClient = apiClient;
        this.generation = generation;
    }

    @Override
    public final void run() {
        ApiClient api = apiClient;
        switch (action) {
            case 0:
                long gen = generation;
                MainActivity activity = this.activity;
                try {
                    JSONObject status = api.send(new JSONObject(), "POST", "/v1/connection/prepare");
                    // A failure while recording the snapshot is reported through MainErrorUpdate
                    // too, so the UI never goes ahead on a reply that was not stored.
                    VpnStatusStore.recordSnapshot(activity, api.apiBaseUrl, "snapshot",
                            status, api.clientId, api.lastRequestTime);
                    activity.runOnUiThread(new MainStateUpdate(activity, gen, 0));
                } catch (Exception e) {
                    activity.runOnUiThread(new MainErrorUpdate(activity, gen, e, 0));
                }
                break;
            default:
                long gen2 = generation;
                MainActivity mainActivity = this.activity;
                try {
                    api.bootstrapProfile("");
                    mainActivity.runOnUiThread(new MainStateUpdate(mainActivity, gen2, 1));
                } catch (Exception e2) {
                    mainActivity.runOnUiThread(new MainErrorUpdate(mainActivity, gen2, e2, 1));
                }
                break;
        }
    }
}
