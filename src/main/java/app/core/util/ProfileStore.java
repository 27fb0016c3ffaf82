/*
 * Holds the server-issued access profile in memory and persists it as JSON in profile.json through
 * AtomicFile. The constructor optionally loads that file and save writes it back; both lock on the
 * class so a load and a save in this process never interleave. Access decisions combine profile
 * fields with a ServerClock: syncClock anchors server time and the access deadline to
 * elapsedRealtime for the current boot, and rewardWaitMillis, accessRemainingMillis, canConnect
 * and hasAccess read those anchors. They return zero or false when the clock belongs to another
 * boot, when the API base or installation binding differs, or when the app version is below the
 * required minimum.
 */
package app.core.util;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigSerializer;
import m3.Versions;
import settings.AppSettings;

public final class ProfileStore {

    public final Context context;
    public final AtomicFile file;
    /**
     * Direct-routing rules; starts as an empty version-1 rule set and is replaced by the saved
     * copy on load.
     */
    public JSONObject rules;

    public String revision = "";
    public String accessUntil = "";
    public String accessLeaseUntil = "";
    public String connectionId = "";
    public boolean rewardExtensionAvailable;
    /**
     * Default until a profile is loaded; only "ready" lets canConnect pass.
     */
    public String status = "provisioning";
    /**
     * Defaults to 10 800 seconds; on load, pendingRewardSeconds falls back to whatever this holds.
     */
    public int rewardDurationSeconds = 10_800;
    public int pendingRewardSeconds = 10_800;
    public String minAppVersion = "";
    public String updateUrl = "";
    public String rewardedId = "";
    public String apiBase = "";
    public String installationBinding = "";
    public long profileRevision;
    public long serverTimeMs;

    public boolean access;
    public boolean accessPending;
    public boolean rewardAvailable;
    public boolean hourPending;
    public boolean probeRequired;

    /**
     * Anchors server time and the access deadline to elapsedRealtime; only syncClock rewrites it.
     */
    public ServerClock clock = new ServerClock();
    public long updated;
    public ArrayList<ServerEntry> servers = new ArrayList<>();

    public ProfileStore(Context ctx, boolean load) {
        context = ctx.getApplicationContext();
        file = new AtomicFile(new File(ctx.getFilesDir(), "profile.json"));
        try {
            synchronized (ProfileStore.class) {
                rules = ConfigSerializer.parseObject(
                        "{\"version\":1,\"direct\":{\"domains\":[],\"domain_suffixes\":[]}}");
                // Without load, or without a saved file, the store keeps the defaults above.
                if (!load || !file.getBaseFile().exists()) {
                    return;
                }
                var obj = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
                // A file lacking any of these keys is ignored entirely and the defaults stay; keys
                // read with get below still throw if absent.
                if (!obj.has("hour_pending") || !obj.has("clock")
                        || !obj.has("installation_binding") || !obj.has("profile_revision")
                        || !obj.has("server_time_ms")) {
                    return;
                }
                profileRevision = obj.getLong("profile_revision");
                serverTimeMs = obj.getLong("server_time_ms");
                status = obj.getString("status");
                minAppVersion = obj.optString("android_min_app_version", "");
                updateUrl = obj.optString("android_update_url", "");
                rewardDurationSeconds = obj.optInt("reward_duration_seconds", 10_800);
                // Falls back to the duration just loaded on the line above, not to the constant.
                pendingRewardSeconds = obj.optInt("pending_reward_seconds", rewardDurationSeconds);
                rewardedId = obj.optString("android_rewarded_id", "");
                installationBinding = obj.getString("installation_binding");
                revision = obj.getString("revision");
                hourPending = obj.getBoolean("hour_pending");
                accessLeaseUntil = obj.getString("access_lease_until");
                connectionId = obj.optString("connection_id");
                accessUntil = obj.getString("access_until");
                accessPending = obj.getBoolean("access_pending");
                rewardAvailable = obj.getBoolean("reward_available");
                rewardExtensionAvailable = obj.optBoolean("reward_extension_available");
                probeRequired = obj.optBoolean("probe_required");
                var parsedClock = obj.getJSONObject("clock");
                clock.serverMs = parsedClock.getLong("server_ms");
                clock.observedElapsed = parsedClock.getLong("observed_elapsed");
                clock.deadlineElapsed = parsedClock.getLong("deadline_elapsed");
                clock.boot = parsedClock.getInt("boot");
                clock.until = parsedClock.getString("until");
                apiBase = obj.getString("source_api");
                access = obj.getBoolean("access");
                updated = obj.optLong("updated");
                rules = ConfigSerializer.parseObject(obj.getJSONObject("rules").toString());
                var parsed = obj.getJSONArray("servers");
                for (var index = 0; index < parsed.length(); index++) {
                    servers.add(ServerEntry.fromJson(parsed.getJSONObject(index)));
                }
            }
        } catch (Throwable error) {
            // Any failure, checked ones such as IOException and JSONException included, propagates
            // unchecked and unwrapped.
            throw sneakyThrow(error);
        }
    }

    /**
     * Returns -1 when the setting is missing; syncClock rejects that and ServerClock.isValidAt
     * treats any negative boot as invalid.
     */
    public static int bootCount(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), "boot_count", -1);
    }

    public final ServerEntry singleServer() {
        // Null unless there is exactly one server, which canConnect requires.
        return servers.size() == 1 ? servers.get(0) : null;
    }

    public final boolean isApiBase(String base) {
        // Trailing slashes are stripped first, so "x/" and "x//" both match a stored "x"; an empty
        // base never matches, and the profile must also be bound to the current client id.
        return !base.isEmpty() && apiBase.equals(base.replaceAll("/+$", ""))
                && installationBinding.equals(new AppSettings(context, 25).getClientId());
    }

    public final boolean hasAccess() {
        // Uses the "api" setting as the base, so a profile fetched from another base never grants
        // access.
        return isApiBase(new AppSettings(context).getString("api"))
                && access && !accessPending && accessRemainingMillis(new AppSettings(context).getString("api")) > 0;
    }

    public final boolean isReady() {
        return "ready".equals(status);
    }

    public final boolean canConnect(String apiBaseUrl) {
        // Every condition must hold; a positive rewardWaitMillis means either a pending reward
        // hour or a deadline not yet reached.
        return !isClientTooOld() && isApiBase(apiBaseUrl) && status.equals("ready") && access && !accessPending
                && singleServer() != null && rewardWaitMillis(apiBaseUrl) > 0;
    }

    /**
     * Checks run in order: a connection marked for disconnect returns 0, a clock from another boot
     * returns 0, a pending reward hour returns its full length (10 800 s gives 10 800 000 ms), no
     * access at all returns 0, otherwise the time left until the deadline.
     */
    public final long rewardWaitMillis(String apiBaseUrl) {
        if (!connectionId.isEmpty() && connectionId.equals(
                context.getApplicationContext().getSharedPreferences("userflow", 0)
                        .getString("pending_disconnect", ""))) {
            return 0;
        }
        if (!isApiBase(apiBaseUrl) || !clock.isValidAt(bootCount(context),
                SystemClock.elapsedRealtime())) {
            return 0;
        }
        if (hourPending) {
            return (long) pendingRewardSeconds * 1_000;
        }
        if (!access && !accessPending) {
            return 0;
        }
        var now = SystemClock.elapsedRealtime();
        // Re-checked against the reading that is about to be subtracted.
        if (!clock.isValidAt(bootCount(context), now)) {
            return 0;
        }
        // Example: deadlineElapsed 5 000 000 and now 4 400 000 give 600 000 ms; once past the
        // deadline the result clamps to 0.
        return Math.max(0, clock.deadlineElapsed - now);
    }

    /**
     * Estimates current server time as serverMs plus the realtime elapsed since sync, then takes
     * the lease time left, capped by rewardWaitMillis. Example: lease ends serverMs + 600 000,
     * observedElapsed 1 000 000, current 1 060 000: server time is serverMs + 60 000, so 540 000
     * ms remain unless the reward wait is smaller.
     */
    public final long accessRemainingMillis(String apiBaseUrl) {
        if (isClientTooOld() || !isApiBase(apiBaseUrl) || accessLeaseUntil.isEmpty()) return 0;
        var now = SystemClock.elapsedRealtime();
        if (!clock.isValidAt(bootCount(context), now)) return 0;
        var reward = rewardWaitMillis(apiBaseUrl);
        var leaseUntil = Instant.parse(accessLeaseUntil).toEpochMilli();
        var current = SystemClock.elapsedRealtime();
        if (!clock.isValidAt(bootCount(context), current)) {
            throw new IllegalStateException("Fresh server time required");
        }
        // Current server time is estimated from the last sync plus elapsed realtime.
        return Math.min(reward, Math.max(0, leaseUntil - (clock.serverMs + current - clock.observedElapsed)));
    }

    public final boolean canReward(String apiBaseUrl) {
        return rewardExtensionAvailable && !rewardedId.isEmpty() && !connectionId.isEmpty() && canConnect(apiBaseUrl);
    }

    public final boolean isClientTooOld() {
        // An empty minimum means no version requirement.
        if (minAppVersion.isEmpty()) return false;
        // An unparsable version on either side counts as too old.
        if (!Versions.isValid("0.18.2") || !Versions.isValid(minAppVersion)) return true;
        var actual = "0.18.2".split("\\.");
        var required = minAppVersion.split("\\.");
        // Compares up to three numeric parts, missing parts counting as 0. Example: a minimum of
        // "0.19" against "0.18.2" ties at 0, then 18 < 19 returns true; a minimum of "0.18" ties
        // on all three parts (the third as 0 against 2 differs, 2 > 0) and returns false.
        for (var index = 0; index < 3; index++) {
            var actualValue = index < actual.length ? Integer.parseInt(actual[index]) : 0;
            var requiredValue = index < required.length ? Integer.parseInt(required[index]) : 0;
            if (actualValue != requiredValue) return actualValue < requiredValue;
        }
        return false;
    }

    /**
     * Re-anchors the clock to a new server timestamp taken at nowElapsed. The deadline is
     * nowElapsed plus the server-time gap to accessUntil: with until 600 000 ms ahead of serverMs
     * and nowElapsed 50 000, the deadline is 650 000. An until already passed gives a deadline of
     * nowElapsed, and an empty until gives 0.
     */
    public final void syncClock(long nowElapsed, String serverTime) {
        var clock = this.clock;
        var until = accessUntil;
        var boot = bootCount(context);
        // A missing boot count or a negative reading cannot anchor a clock.
        if (boot < 0 || nowElapsed < 0) {
            throw new IllegalArgumentException("Boot clock unavailable");
        }
        var serverMs = Instant.parse(serverTime).toEpochMilli();
        // Within the same boot, server time never moves backwards.
        if (boot == clock.boot && clock.serverMs > 0) {
            // Example: a previous serverMs 1 000 000 observed at 200, resynced at 500, becomes at
            // least 1 000 300 even if the server reports less.
            serverMs = Math.max(serverMs, clock.serverMs + nowElapsed - clock.observedElapsed);
        }
        long deadline;
        if (until.isEmpty()) {
            deadline = 0;
        } else {
            // Math.addExact throws ArithmeticException rather than wrapping on overflow.
            deadline = Math.addExact(nowElapsed, Math.max(0L, Instant.parse(until).toEpochMilli() - serverMs));
        }
        // Within the same boot and access period, the deadline never moves later.
        if (boot == clock.boot && clock.until.equals(until) && clock.deadlineElapsed > 0) {
            // A new boot or a different until string lifts this cap; an empty until keeps the
            // deadline at 0.
            deadline = Math.min(deadline, clock.deadlineElapsed);
        }
        clock.serverMs = serverMs;
        clock.observedElapsed = nowElapsed;
        clock.deadlineElapsed = deadline;
        clock.boot = boot;
        clock.until = until;
    }

    /**
     * Writes every field the constructor reads, including all keys it requires, so a saved profile
     * loads back.
     */
    public final void save() throws IOException, JSONException {
        synchronized (ProfileStore.class) {
            var serverArray = new JSONArray();
            for (var server : servers) {
                serverArray.put(server.toJson());
            }
            var serverClock = new JSONObject()
                    .put("server_ms", clock.serverMs)
                    .put("observed_elapsed", clock.observedElapsed)
                    .put("deadline_elapsed", clock.deadlineElapsed)
                    .put("boot", clock.boot)
                    .put("until", clock.until);
            var object = new JSONObject()
                    .put("profile_revision", profileRevision)
                    .put("server_time_ms", serverTimeMs)
                    .put("status", status)
                    .put("source_api", apiBase)
                    .put("installation_binding", installationBinding)
                    .put("revision", revision)
                    .put("connection_id", connectionId)
                    .put("reward_extension_available", rewardExtensionAvailable)
                    .put("reward_duration_seconds", rewardDurationSeconds)
                    .put("pending_reward_seconds", pendingRewardSeconds)
                    .put("android_rewarded_id", rewardedId)
                    .put("android_min_app_version", minAppVersion)
                    .put("android_update_url", updateUrl)
                    .put("hour_pending", hourPending)
                    .put("access_lease_until", accessLeaseUntil)
                    .put("access", access)
                    .put("access_until", accessUntil)
                    .put("access_pending", accessPending)
                    .put("reward_available", rewardAvailable)
                    .put("probe_required", probeRequired)
                    .put("clock", serverClock)
                    .put("updated", updated)
                    .put("rules", rules)
                    .put("servers", serverArray);
            // If writing or committing fails, failWrite discards the partial output and the
            // previous file is kept, then the error is rethrown.
            var outputStream = file.startWrite();
            try {
                outputStream.write(object.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(outputStream);
            } catch (Exception error) {
                file.failWrite(outputStream);
                throw error;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
