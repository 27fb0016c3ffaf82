/*
 * Turns the VPN phases passed in by Analytics.onVpnState into attempt and session events. A
 * non-empty attemptId marks an open attempt, and a non-empty sessionId marks an open session. A
 * starting phase opens an attempt, connected opens a session, failed or cancelled closes an
 * attempt that never connected, and disconnected closes the session. Durations use the elapsed
 * clock, while startedAtMs uses wall-clock time for day numbers.
 */
package app.core.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Turns VPN phase transitions into connection-attempt and session analytics events.
 */
public final class VpnSessionTracker {
    public String attemptId = "";
    public String sessionId = "";
    public String origin = "user";
    public boolean smartEnabled;
    /**
     * Both start times are on the elapsed realtime clock and are only subtracted from later values
     * on that clock.
     */
    public long attemptStartMs;
    public long sessionStartMs;
    /**
     * Wall-clock milliseconds at session start, used to find the calendar days the session
     * covered.
     */
    public long startedAtMs;

    public void onPhase(String phase, String errorKind, String nextOrigin, boolean smartMode,
                        long elapsedNow, long wallNow) {
        if (phase.equals("starting")) {
            // A starting phase while a session is open ends that session as a profile change.
            if (!sessionId.isEmpty()) endSession(elapsedNow, "profile_changed");
            // A repeated starting phase during an open attempt is ignored, keeping the first start
            // time, origin and smart flag.
            if (attemptId.isEmpty()) {
                attemptId = UUID.randomUUID().toString();
                attemptStartMs = elapsedNow;
                origin = nextOrigin;
                smartEnabled = smartMode;
                reportAttempt("starting", null, elapsedNow);
            }
        } else if (phase.equals("connected") && !attemptId.isEmpty() && sessionId.isEmpty()) {
            reportAttempt("connected", null, elapsedNow);
            sessionId = UUID.randomUUID().toString();
            sessionStartMs = elapsedNow;
            startedAtMs = wallNow;
            // The day number is whole days since the epoch: 172,800,000 ms gives day 2.
            Analytics.track("vpn_active_day", Map.of("day", wallNow / 86_400_000L));
            Analytics.track("vpn_session", Map.of(
                    "phase", "started",
                    "session_id", sessionId,
                    "origin", origin,
                    "smart_enabled", smartEnabled));
        } else if (phase.equals("failed") || phase.equals("cancelled")) {
            // Once a session is open, failed or cancelled is ignored. The session ends only on
            // disconnected or a new start.
            if (!attemptId.isEmpty() && sessionId.isEmpty()) {
                reportAttempt(phase, errorKind, elapsedNow);
                attemptId = "";
            }
        } else if (phase.equals("disconnected") && !sessionId.isEmpty()) {
            endSession(elapsedNow, errorKind);
        }
    }

    public void reportAttempt(String phase, String errorKind, long elapsedNow) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("phase", phase);
        attrs.put("attempt_id", attemptId);
        attrs.put("origin", origin);
        attrs.put("smart_enabled", smartEnabled);
        if (!phase.equals("starting")) {
            // The starting event carries no duration. Later events carry the time since the
            // attempt began, never negative.
            attrs.put("duration_ms", Math.max(0L, elapsedNow - attemptStartMs));
        }
        if (errorKind != null) attrs.put("reason", errorKind);
        Analytics.track("vpn_attempt", attrs);
    }

    public void endSession(long elapsedNow, String errorKind) {
        long duration = Math.max(0, elapsedNow - sessionStartMs);
        Analytics.track("vpn_session", Map.ofEntries(
                Map.entry("phase", "ended"),
                Map.entry("session_id", sessionId),
                Map.entry("origin", origin),
                Map.entry("smart_enabled", smartEnabled),
                Map.entry("duration_ms", duration),
                Map.entry("reason", errorKind != null ? errorKind : "unknown"),
                Map.entry("started_at_ms", startedAtMs)));
        // Report every day the session touched, at most 32 of them.
        long firstDay = startedAtMs / 86_400_000L;
        // Using duration - 1 keeps a session that ends exactly at midnight off the next day.
        // Starting at 0, a duration of 86,400,000 gives lastDay 0, while 86,400,001 gives lastDay
        // 1.
        long lastDay = (startedAtMs + Math.max(0, duration - 1)) / 86_400_000L;
        for (long day = firstDay; day <= lastDay && day - firstDay < 32; day++) {
            Analytics.track("vpn_active_day", Map.of("day", day));
        }
        // Both are cleared, so the next session needs a new starting phase.
        sessionId = "";
        attemptId = "";
    }
}
