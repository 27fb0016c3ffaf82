package settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.util.ProfileStore;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings in the "userflow" preferences. The installation id and the bearer token are
 * made once (random) and kept there.
 */
public final class AppSettings {
    public final Context context;
    public final SharedPreferences preferences;

    public AppSettings(Context ctx, int kind) {
        this(ctx);
    }

    public AppSettings(Context ctx) {
        context = ctx.getApplicationContext();
        preferences = context.getSharedPreferences("userflow", 0);
    }

    /** Never null: "" when unset, except "api" (the built-in base) and "theme" (follow system). */
    public final String getString(String key) {
        String fallback = key.equals("api") ? "https://api.service.example" : key.equals("theme") ? "-1" : "";
        String value = preferences.getString(key, fallback);
        return value == null ? fallback : value;
    }

    public final void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public final boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public final String getAccessToken() {
        return kept("access_token");
    }

    public final String getClientId() {
        return kept("client_id");
    }

    // Returns the stored value, storing a fresh random one first when none is kept yet.
    private String kept(String key) {
        synchronized (AppSettings.class) {
            String value = preferences.getString(key, "");
            if (!value.isEmpty()) return value;
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            value = key.equals("client_id") ? UUID.randomUUID().toString() : String.format("%064x", new BigInteger(1, bytes));
            preferences.edit().putString(key, value).commit();
            return value;
        }
    }

    /**
     * The saved "completed_reward" session, only when it was made for the current API base,
     * this installation and the given connection; otherwise null.
     */
    public final JSONObject completedSession(ProfileStore profiles, String connectionId) {
        try {
            JSONObject saved = new JSONObject(getString("completed_reward"));
            String binding = saved.getString("binding");
            return saved.getString("api").equals(getString("api").replaceAll("/+$", ""))
                    && binding.equals(getClientId()) && binding.equals(profiles.installationBinding)
                    && saved.getString("connection_id").equals(connectionId) ? saved : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Drops the saved "completed_reward" session if it is the one with this id. */
    public final void clearSession(String sessionId) {
        synchronized (AppSettings.class) {
            try {
                if (new JSONObject(getString("completed_reward")).getString("session_id").equals(sessionId)) {
                    preferences.edit().remove("completed_reward").apply();
                }
            } catch (JSONException ignored) {
            }
        }
    }
}
