package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import app.core.util.ActionTask;
import app.core.util.Analytics;
import app.core.util.AppHelpers;
import app.core.util.VpnStatusStore;

/** Analytics events: what the app hands to AppMetrica's queue, the validator, rate limit and active days. */
public class AnalyticsTest extends AppTestBase {
    private final CountDownLatch hold = new CountDownLatch(1);

    /** Holds the one-thread analytics executor so the events track() queues can be read. */
    @Before
    public void holdQueue() {
        // KlykApplication found the key and activated AppMetrica on this executor.
        assertTrue(waitFor(() -> Analytics.ready && Analytics.state.isEnabled()));
        // A sync job left running by an earlier test in this JVM would report service_sync too.
        VpnStatusStore store = VpnStatusStore.get(app);
        synchronized (store) {
            store.foreground = store.active = false;
            store.refresh();
        }
        Analytics.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
    }

    @After
    public void release() {
        hold.countDown();
    }

    /** Names (with the day for vpn_active_day) of the events queued for AppMetrica, oldest first. */
    private static List<String> queued(String prefix) {
        List<String> out = new ArrayList<>();
        for (Runnable task : Analytics.executor.getQueue()) {
            if (task instanceof ActionTask event && event.kind == 0 && ((String) event.payload).startsWith(prefix)) {
                Object day = ((Map<?, ?>) event.extra).get("day");
                out.add(event.payload + (day == null ? "" : " " + day));
            }
        }
        return out;
    }

    @Test
    public void vpnSessionCountsEachActiveDayOnce() {
        // A VPN test earlier in this JVM may have left its session open in the shared tracker.
        Analytics.sessionTracker.sessionId = Analytics.sessionTracker.attemptId = "";
        long day = System.currentTimeMillis() / 86_400_000L;
        Analytics.onVpnState("starting", null, false);
        Analytics.onVpnState("connected", null, true);
        // The session runs into the next day; the day it started is not counted again.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        Analytics.onVpnState("disconnected", "user", true);
        assertEquals(List.of("vpn_attempt", "vpn_attempt", "vpn_active_day " + day, "vpn_active_day " + (day + 1)),
                queued("vpn_a"));
        assertEquals(List.of("vpn_session", "vpn_session"), queued("vpn_s"));
        assertEquals(Set.of(Long.toString(day), Long.toString(day + 1)),
                Analytics.prefs.getStringSet("active_days", null));
        assertEquals(day + 1, Analytics.prefs.getLong("latest_active_day", 0));
    }

    @Test
    public void eventsAreValidatedRateLimitedAndDaysKeptForAWindow() {
        assertEquals(Map.of("screen", "home"), AppHelpers.validateEventParams("screen_view", Map.of("screen", "home")));
        assertNull(AppHelpers.validateEventParams("unknown_event", Map.of()));
        assertNull(AppHelpers.validateEventParams("screen_view", Map.of("screen", "elsewhere")));
        assertNull(AppHelpers.validateEventParams("screen_view", Map.of("screen", "home", "extra", 1)));
        assertNull(AppHelpers.validateEventParams("vpn_active_day", Map.of("day", "5")));
        assertNull(AppHelpers.validateEventParams("vpn_active_day", Map.of("day", 47_483L)));
        Map<String, Object> nullValue = new HashMap<>();
        nullValue.put("first_open", null);
        assertNull(AppHelpers.validateEventParams("app_open", nullValue));
        // A finished attempt needs its duration.
        assertNull(AppHelpers.validateEventParams("vpn_attempt", Map.of("phase", "connected",
                "attempt_id", "00000000-0000-4000-8000-000000000001", "origin", "user", "smart_enabled", false)));
        Analytics.track("support_send", Map.of("outcome", "maybe"));
        Analytics.track("support_send", Map.of("outcome", "success"));
        assertEquals(List.of("support_send"), queued("support"));

        // service_sync: a repeat is dropped, and at most 10 changes go out per 10 minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        String first = "connected".equals(Analytics.state.lastState) ? "unavailable" : "connected";
        String second = first.equals("connected") ? "unavailable" : "connected";
        Analytics.track("service_sync", Map.of("state", first));
        Analytics.track("service_sync", Map.of("state", first));
        for (int i = 0; i < 6; i++) {
            Analytics.track("service_sync", Map.of("state", second));
            Analytics.track("service_sync", Map.of("state", first));
        }
        assertEquals(10, queued("service_sync").size());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        Analytics.track("service_sync", Map.of("state", second));
        assertEquals(11, queued("service_sync").size());

        // Active days: each once, and only within 31 days of the latest one.
        for (long day : new long[] {100, 100, 69, 68, 101, 69}) {
            Analytics.track("vpn_active_day", Map.of("day", day));
        }
        assertEquals(List.of("vpn_active_day 100", "vpn_active_day 69", "vpn_active_day 101"), queued("vpn_active"));
        assertEquals(Set.of("100", "101"), Analytics.prefs.getStringSet("active_days", null));
    }
}
