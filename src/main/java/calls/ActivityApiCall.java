package calls;

import app.core.util.Analytics;
import app.core.util.ApiCall;
import app.core.util.ApiClient;
import app.core.util.ErrorMessages;
import app.norlanor.FlowActivity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 5: claims a friend's invite code. On success the stored invite is cleared when it is this
 * code, so the referral page does not apply it again, and the "code applied" text is returned.
 */
public final class ActivityApiCall implements ApiCall {
    public final FlowActivity activity;
    public final int kind;
    public final String code;

    public ActivityApiCall(FlowActivity activity, int kind, String code) {
        this.activity = activity;
        this.kind = kind;
        this.code = code;
    }

    @Override
    public String call(ApiClient client) throws IOException, InterruptedException, URISyntaxException, JSONException {
        client.send(new JSONObject().put("code", code), "POST", "/v1/referrals/claim");
        if (code.equals(activity.settings.getString("invite").trim().toUpperCase(Locale.ROOT))) {
            activity.settings.putString("invite", "");
        }
        Analytics.track("referral_action", Map.of("action", "claim", "outcome", "success"));
        return ErrorMessages.localizedMessage(26);
    }
}
