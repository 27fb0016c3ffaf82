package app.core.util;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import yads.hf4;
import yads.ob3;
import yads.w32;

public final class ReferralCodeSource implements ApiCall, ob3 {
    public final boolean copy;

    public ReferralCodeSource(boolean copy) {
        this.copy = copy;
    }

    @Override
    public String call(ApiClient apiClient) throws IOException, InterruptedException, URISyntaxException, JSONException {
        JSONObject response = apiClient.send(null, "GET", "/v1/referrals");
        String code = response.getString("code");
        // The code is URI-encoded so every character stays inside the query parameter.
        String invite = "examplevpn://invite?code=" + Uri.encode(code);
        boolean invitesEnabled = response.optBoolean("registration_invites_enabled");
        // No shareable code while registration is paused or a single-use invite is spent
        if (response.optBoolean("registration_paused") ||
                invitesEnabled && response.optBoolean("registration_invite_used")) {
            // Reported as HTTP 409 so callers treat it like a conflict response.
            throw new HttpStatusException(HttpURLConnection.HTTP_CONFLICT, 0);
        }
        // Sharing (copy false) with invites enabled gets the code plus the link. Every
        // other case gets only the link.
        return !copy && invitesEnabled ?
                "Код приглашения в Example VPN: " + code + "\n" + invite : invite;
    }

    @Override
    public void invoke(Object info) {
        w32.a(copy, (hf4) info);
    }
}
