/*
 * Keeps process-wide analytics state in static fields and sends every event through track into the
 * SyncEventReporter held in state. That reporter's isEnabled gates most reporting. Before
 * forwarding, track removes duplicate vpn_active_day events using a day set saved in prefs.
 * Foreground changes and the enabled flag resume or pause the AppMetrica session on a one-thread
 * executor. The screen, reward, connection and VPN-phase helpers build parameter maps and call
 * track, and VPN phases also feed sessionTracker.
 */
package app.core.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import helpers.AnalyticsParams;

import app.norlanor.KlykApplication;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.impl.ReferralInfoCall;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AppMetrica event reporting and the app-level analytics state.
 */
public abstract class Analytics {
    /** Single-threaded executor for AppMetrica session work. */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
            30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128),
            new NamedThreadFactory(0),
            new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Volatile, so every thread sees a replaced reporter at once.
     */
    public static volatile SyncEventReporter state;
    /**
     * Holds the last screen reported. An empty value means no screen yet, so the first screen_view
     * has no navigation event before it.
     */
    public static String currentScreen;
    /**
     * Sets the origin for the next VPN start. onVpnState resets it to "user" after each starting
     * phase.
     */
    public static String currentOrigin;
    public static final VpnSessionTracker sessionTracker;
    /**
     * May be null. Active-day tracking, first-open recording and first-connection reporting are
     * skipped while it is.
     */
    public static SharedPreferences prefs;
    public static boolean rewardStarted;
    /**
     * Holds the session state last applied to AppMetrica. It changes only when the call succeeds,
     * so a failed call is tried again on the next sync.
     */
    public static boolean sessionActive;
    public static volatile boolean foreground;
    /**
     * syncSession and kind-0 ActionTask reports do nothing until this is true.
     */
    public static volatile boolean ready;
    /**
     * Queued kind-0 ActionTasks whose captured epoch differs from this value are dropped.
     */
    public static volatile long epoch;

    // Active days older than this, relative to the latest recorded day, are not kept.
    private static final long ACTIVE_DAY_RETENTION = 31;

    static {
        new ReferralInfoCall(9);
        SyncEventReporter initial = new SyncEventReporter();
        initial.lastState = initial.lastPhase = initial.rewardPhase = "";
        initial.lastSyncTime = Long.MIN_VALUE;
        state = initial;
        currentScreen = "";
        currentOrigin = "user";
        new ReferralInfoCall(10);
        sessionTracker = new VpnSessionTracker();
    }

    /**
     * Reports a started reward claim as confirmed once the reward becomes active
     * for the same user.
     */
    public static void confirmPendingReward(Context context, ProfileStore previous, ProfileStore current) {
        // Matches a change to granted access for the same installation binding. For example,
        // previous with access true and accessPending true, then current with access true and
        // accessPending false, qualifies.
        if (previous.installationBinding.equals(current.installationBinding) && current.access && !current.accessPending
                && (!previous.access || previous.accessPending)) {
            context.getApplicationContext();
            String provider = context.getSharedPreferences("userflow", 0)
                    .getString("analytics_reward_provider", "");
            // A missing key reads as "", so a claim that never started reports nothing.
            if (provider.equals("demo") || provider.equals("yandex")) {
                reportRewardClaim(context, "confirmed", provider);
            }
        }
    }

    /**
     * Synchronized with the other static synchronized methods, so the read, change and write of
     * the active-day set are never interleaved.
     */
    public static synchronized void track(String name, Map<String, Object> params) {
        if (name.equals("vpn_active_day")) {
            // An active-day event that fails these checks is dropped entirely and never reaches
            // the reporter.
            if (!state.isEnabled() || prefs == null
                    || AppHelpers.validateEventParams(name, params) == null) {
                return;
            }
            long day = ((Number) params.get("day")).longValue();
            HashSet<String> days = new HashSet<>(prefs.getStringSet("active_days", Collections.emptySet()));
            // Latest is the newest day seen so far. With latest 100, day 68 is dropped and day 69
            // is kept.
            long latest = Math.max(day, prefs.getLong("latest_active_day", day));
            // Each active day is reported once.
            if (day < latest - ACTIVE_DAY_RETENTION || !days.add(Long.toString(day))) {
                return;
            }
            days.removeIf(new OlderThanPredicate(latest));
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so the next call sees the new set.
            prefs.edit().putStringSet("active_days", days).putLong("latest_active_day", latest).apply();
        }
        // Stamps each event with the elapsed realtime clock.
        state.track(name, params, SystemClock.elapsedRealtime());
    }

    public static synchronized void setForeground(boolean value) {
        // Only a change from background to foreground records first_open_ms (once ever) and emits
        // app_open.
        if (value && !foreground) {
            SharedPreferences current = prefs;
            if (current != null) {
                boolean firstOpen = !current.contains("first_open_ms");
                if (firstOpen) {
                    prefs.edit().putLong("first_open_ms", java.lang.System.currentTimeMillis()).apply();
                }
                track("app_open", AnalyticsParams.appOpenParams(firstOpen));
            }
        }
        foreground = value;
        // Runs on the executor whose DiscardPolicy silently drops the task when its 128-slot queue
        // is full.
        executor.execute(Analytics::syncSession);
    }

    /** Resumes the AppMetrica session while in the foreground with analytics enabled, pauses it otherwise. */
    public static void syncSession() {
        if (ready) {
            // The session should run only when the app is in the foreground and analytics is
            // enabled.
            boolean active = foreground && state.isEnabled();
            if (active != sessionActive) {
                try {
                    if (active) {
                        AppMetrica.resumeSession(null);
                    } else {
                        AppMetrica.pauseSession(null);
                    }
                    sessionActive = active;
                } catch (RuntimeException | LinkageError ignored) {
                    // AppMetrica unavailable; retried on the next change
                }
            }
        }
    }

    public static synchronized void trackScreen(String name, String origin) {
        // Ignores invalid names and repeats of the current screen. A navigation event from the old
        // screen to the new one is sent first, except for the very first screen.
        if (state.isEnabled() && AppHelpers.validateEventParams(
                "screen_view", AnalyticsParams.screenParams(name)) != null && !name.equals(currentScreen)) {
            if (!currentScreen.isEmpty()) {
                track("navigation", AnalyticsParams.navigationParams(currentScreen, name, origin));
            }
            currentScreen = name;
            track("screen_view", AnalyticsParams.screenParams(name));
        }
    }

    public static synchronized void reportRewardView(String phase) {
        // "requested" clears the flag and "started" sets it. Any other phase reports the flag as
        // it stands, so requested, started, closed reports closed with true.
        if (phase.equals("requested")) {
            rewardStarted = false;
        }
        if (phase.equals("started")) {
            rewardStarted = true;
        }
        track("reward_view", AnalyticsParams.rewardViewParams(phase, rewardStarted));
    }

    public static void reportRewardClaim(android.content.Context context, String phase, String provider) {
        // When analytics is disabled, nothing is tracked and the stored provider is left
        // unchanged.
        if (!state.isEnabled()) {
            return;
        }
        context.getApplicationContext();
        SharedPreferences claimPrefs = context.getSharedPreferences("userflow", android.content.Context.MODE_PRIVATE);
        if (phase.equals("started")) {
            // Kept until the claim is confirmed.
            claimPrefs.edit().putString("analytics_reward_provider", provider).apply();
        }
        if (phase.equals("confirmed")) {
            // Removing the provider stops confirmPendingReward from reporting the same claim
            // twice.
            claimPrefs.edit().remove("analytics_reward_provider").apply();
        }
        track("reward_claim", Map.of("phase", phase, "provider", provider));
    }

    public static boolean isMainProcess(KlykApplication app) {
        // API 28 and later compare the process name directly. Older versions look up this pid
        // among running processes and return false when the list is null or has no entry for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return app.getPackageName().equals(Application.getProcessName());
        }
        List<ActivityManager.RunningAppProcessInfo> processes =
                app.getSystemService(ActivityManager.class).getRunningAppProcesses();
        if (processes != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) return app.getPackageName().equals(info.processName);
            }
        }
        return false;
    }

    public static synchronized void onVpnState(String phase, String errorKind, boolean smartMode) {
        reportConnection(phase, errorKind);
        // The session tracker is fed only while analytics is enabled. A profile_changed error kind
        // replaces the origin for this phase.
        if (state.isEnabled()) sessionTracker.onPhase(
                phase, errorKind, "profile_changed".equals(errorKind)
                        ? "profile_changed" : currentOrigin,
                smartMode, SystemClock.elapsedRealtime(), java.lang.System.currentTimeMillis());
        // The origin applies to a single start.
        if (phase.equals("starting")) currentOrigin = "user";
    }

    public static synchronized void reportConnection(String phase, String error) {
        track("vpn_connection", error == null
                ? AnalyticsParams.connectionParams(phase) : AnalyticsParams.connectionErrorParams(phase, error));
        // The rest runs once per install, on the first connected phase, when prefs is available.
        if (!phase.equals("connected") || prefs == null || prefs.getBoolean("first_connected", false)) return;
        prefs.edit().putBoolean("first_connected", true).apply();
        if (prefs.contains("first_open_ms")) {
            long first = prefs.getLong("first_open_ms", 0);
            // Reports the time since first open, clamped to 0 if the wall clock went backwards.
            Map<String, Object> params = ErrorMessages.durationParams(
                    Math.max(0, java.lang.System.currentTimeMillis() - first));
            track("first_connection", params);
        }
    }

}
