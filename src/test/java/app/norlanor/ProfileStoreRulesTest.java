package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import app.core.util.ProfileStore;
import app.core.util.ServerEntry;
import settings.AppSettings;

public class ProfileStoreRulesTest extends AppTestBase {
    /** A ready profile with access and one server, bound to this installation and the server's base. */
    private ProfileStore profile() throws Exception {
        ProfileStore profile = new ProfileStore(app, false);
        profile.apiBase = server.baseUrl();
        profile.installationBinding = new AppSettings(app).getClientId();
        profile.status = "ready";
        profile.access = true;
        profile.connectionId = "c1";
        profile.servers.add(ServerEntry.fromJson(new JSONObject(
                "{\"id\":\"s\",\"name\":\"S\",\"protocol\":\"vless\",\"outbound\":{}}")));
        return profile;
    }

    /** Server time is tied to this boot's elapsed clock and never goes back; the deadline follows access_until. */
    @Test
    public void clockRules() throws Exception {
        ProfileStore profile = profile();
        profile.accessUntil = "2030-01-01T00:01:00Z";
        long t0 = SystemClock.elapsedRealtime();
        profile.syncClock(t0, "2030-01-01T00:00:00Z");
        assertEquals(t0 + 60_000, profile.clock.deadlineElapsed);
        assertTrue(profile.clock.isValidAt(1, t0));
        assertFalse(profile.clock.isValidAt(1, t0 - 1));
        assertFalse(profile.clock.isValidAt(2, t0));

        // 10 s later the server reports a time 5 s behind: it is raised, and the deadline stays.
        profile.syncClock(t0 + 10_000, "2030-01-01T00:00:05Z");
        assertEquals(Instant.parse("2030-01-01T00:00:10Z").toEpochMilli(), profile.clock.serverMs);
        assertEquals(t0 + 60_000, profile.clock.deadlineElapsed);
        // An end already past gives now; no end gives 0.
        profile.accessUntil = "2029-12-31T00:00:00Z";
        profile.syncClock(t0 + 20_000, "2030-01-01T00:00:20Z");
        assertEquals(t0 + 20_000, profile.clock.deadlineElapsed);
        profile.accessUntil = "";
        profile.syncClock(t0 + 20_000, "2030-01-01T00:00:20Z");
        assertEquals(0, profile.clock.deadlineElapsed);

        // After a reboot an earlier server time counts again; without a boot count there is no sync.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 2);
        profile.syncClock(5, "2029-01-01T00:00:00Z");
        assertEquals(Instant.parse("2029-01-01T00:00:00Z").toEpochMilli(), profile.clock.serverMs);
        Settings.Global.putString(app.getContentResolver(), "boot_count", null);
        assertThrows(IllegalArgumentException.class, () -> profile.syncClock(10, "2030-01-01T00:00:00Z"));
    }

    /** Wait and remaining time: the access deadline, capped by the lease; none for another base, boot or a closed connection. */
    @Test
    public void waitAndRemainingRules() throws Exception {
        String base = server.baseUrl();
        ProfileStore profile = profile();
        profile.accessUntil = "2030-01-01T00:01:00Z";
        profile.accessLeaseUntil = "2030-01-01T00:00:30Z";
        profile.syncClock(SystemClock.elapsedRealtime(), "2030-01-01T00:00:00Z");
        assertEquals(60_000, profile.rewardWaitMillis(base));
        assertEquals(30_000, profile.accessRemainingMillis(base + "/"));
        assertTrue(profile.canConnect(base));
        assertEquals(0, profile.rewardWaitMillis("https://other.example"));

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(20_000, profile.rewardWaitMillis(base));
        assertEquals(0, profile.accessRemainingMillis(base));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, profile.rewardWaitMillis(base));
        assertFalse(profile.canConnect(base));

        // A pending hour counts in full; without access there is no wait.
        profile.hourPending = true;
        profile.pendingRewardSeconds = 1800;
        assertEquals(1_800_000, profile.rewardWaitMillis(base));
        assertTrue(profile.canConnect(base));
        profile.accessPending = true;
        assertFalse(profile.canConnect(base));
        profile.hourPending = profile.access = profile.accessPending = false;
        assertEquals(0, profile.rewardWaitMillis(base));

        // The connection marked for disconnect, or a clock of another boot, leaves no time.
        profile.hourPending = true;
        app.getSharedPreferences("userflow", 0).edit().putString("pending_disconnect", "c1").commit();
        assertEquals(0, profile.rewardWaitMillis(base));
        app.getSharedPreferences("userflow", 0).edit().remove("pending_disconnect").commit();
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 2);
        assertEquals(0, profile.rewardWaitMillis(base));
    }

    /** The app (0.18.2) is too old when the server's minimum is higher, compared part by part, or malformed. */
    @Test
    public void versionRules() throws Exception {
        ProfileStore profile = profile();
        String[] fine = {"", "0.18.2", "0.18", "0.9.9", "0.18.1"};
        String[] tooOld = {"0.18.10", "0.19", "1", "0.18.2.1", "0.18.x"};
        for (String version : fine) {
            profile.minAppVersion = version;
            assertFalse(version, profile.isClientTooOld());
        }
        for (String version : tooOld) {
            profile.minAppVersion = version;
            assertTrue(version, profile.isClientTooOld());
        }
        profile.hourPending = true;
        profile.syncClock(SystemClock.elapsedRealtime(), "2030-01-01T00:00:00Z");
        assertFalse(profile.canConnect(server.baseUrl()));
    }
}
