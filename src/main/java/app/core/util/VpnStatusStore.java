package app.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import settings.AppSettings;

/**
 * The registration status and the /v1/events sync job, one per process. Callers lock on the
 * instance around a change of foreground or active and the refresh that follows.
 */
public final class VpnStatusStore {
    private static VpnStatusStore instance;

    public final Context context;
    public final AppSettings settings;
    /** Bumped whenever the sync job must stop or restart; a job quits once it differs. */
    public volatile long epoch;
    /** The open event stream, published by the job so it can be disconnected from here. */
    public HttpsURLConnection connection;
    /** 0 when registered; 403 (registration paused), 422 or 428 when the server refused it. */
    public int code;
    /** A registration check started by the user is running. */
    public boolean busy;
    /** Shown once in the registration panel, then cleared by the main screen. */
    public String pendingMessage;
    public boolean foreground;
    public boolean active;
    private Thread job;

    private VpnStatusStore(Context ctx) {
        context = ctx.getApplicationContext();
        settings = new AppSettings(context);
        // The status survives restarts, since the main screen reads it before any network call.
        code = settings.preferences.getInt("registration_code", 0);
        pendingMessage = settings.getString("registration_message");
    }

    public static synchronized VpnStatusStore get(Context ctx) {
        if (instance == null) instance = new VpnStatusStore(ctx);
        return instance;
    }

    /** Keeps the sync job running while the app is in front or the VPN is active. */
    public synchronized void refresh() {
        if (!foreground && !active) {
            stop();
        } else if (job == null || !job.isAlive()) {
            restart();
        }
    }

    private void stop() {
        epoch++;
        if (connection != null) connection.disconnect();
        connection = null;
        // An interrupt also ends a job that is waiting before its next pass.
        if (job != null) job.interrupt();
        job = null;
    }

    private void restart() {
        stop();
        job = new Thread(new ActionTask(this, epoch, settings.getString("api").replaceAll("/+$", "")), "klyk-updates");
        job.start();
    }

    public synchronized void setStatus(int code, long epoch, String message) {
        if (epoch != this.epoch) return;
        this.code = code;
        pendingMessage = message;
        busy = false;
        persist();
        publishState(epoch);
    }

    public void publishState(long epoch) {
        if (epoch == this.epoch) {
            context.sendBroadcast(new Intent("app.norlanor.UPDATES").setPackage(context.getPackageName()));
        }
    }

    /** Registers again with this invite; the panel shows the check until the job reports. */
    public synchronized void setInviteCode(String invite) {
        settings.putString("invite", invite);
        busy = true;
        pendingMessage = "";
        restart();
        publishState(epoch);
    }

    /** Forgets that registration went through: the job registers again and stores the answer. */
    public synchronized void clearAccess() {
        busy = true;
        pendingMessage = "";
        restart();
    }

    public synchronized void persist() {
        settings.preferences.edit().putInt("registration_code", code)
                .putString("registration_message", pendingMessage).apply();
    }

    public static String revisionOf(JSONObject reply) {
        return reply.optString("revision", "");
    }

    /**
     * Stores a server snapshot (a reply or a "snapshot"/"ready" event) as the profile before it
     * returns; its keys are the ones ProfileStore saves. apiBase and clientId tie the profile to
     * this base and installation, and requestElapsed is when the request started, for the clock.
     */
    public static void recordSnapshot(Context context, String apiBase, String kind, JSONObject reply,
            String clientId, long requestElapsed) throws IOException, JSONException {
        synchronized (ProfileStore.class) {
            ProfileStore profile, previous = null;
            try {
                profile = new ProfileStore(context, true);
                previous = new ProfileStore(context, true);
            } catch (Exception unreadable) {
                profile = new ProfileStore(context, false);
            }
            profile.apiBase = apiBase;
            profile.installationBinding = clientId;
            profile.status = reply.getString("status");
            profile.access = reply.getBoolean("access");
            profile.accessPending = reply.getBoolean("access_pending");
            profile.accessUntil = reply.getString("access_until");
            profile.accessLeaseUntil = reply.getString("access_lease_until");
            profile.hourPending = reply.getBoolean("hour_pending");
            profile.rewardAvailable = reply.getBoolean("reward_available");
            profile.rewardExtensionAvailable = reply.optBoolean("reward_extension_available");
            profile.rewardDurationSeconds = reply.optInt("reward_duration_seconds", 10_800);
            profile.pendingRewardSeconds = reply.optInt("pending_reward_seconds", profile.rewardDurationSeconds);
            profile.rewardedId = reply.optString("android_rewarded_id", "");
            profile.minAppVersion = reply.optString("android_min_app_version", "");
            profile.updateUrl = reply.optString("android_update_url", "");
            profile.connectionId = reply.optString("connection_id", "");
            profile.probeRequired = reply.optBoolean("probe_required");
            profile.revision = reply.getString("revision");
            profile.profileRevision = reply.getLong("profile_revision");
            profile.rules = reply.getJSONObject("rules");
            var servers = new ArrayList<ServerEntry>();
            JSONArray list = reply.getJSONArray("servers");
            for (var index = 0; index < list.length(); index++) {
                servers.add(ServerEntry.fromJson(list.getJSONObject(index)));
            }
            profile.servers = servers;
            String serverTime = reply.getString("server_time");
            profile.serverTimeMs = Instant.parse(serverTime).toEpochMilli();
            profile.updated = System.currentTimeMillis();
            profile.syncClock(requestElapsed, serverTime);
            profile.save();
            if (previous != null) {
                Analytics.confirmPendingReward(context, previous, profile);
            }
            // Texts and links the server sets for the screens.
            SharedPreferences.Editor editor = context.getSharedPreferences("userflow", 0).edit();
            for (String key : new String[] {"notice", "telegram_url", "support_text", "terms_url", "privacy_url"}) {
                editor.putString(key, reply.optString(key, ""));
            }
            editor.apply();
        }
        context.sendBroadcast(new Intent("app.norlanor.UPDATES").setPackage(context.getPackageName()));
    }
}
