/*
 * Receives string results for the referral screen. Kind 0 parses the referral JSON and fills in
 * the code, the invited and activated counts, the visibility of the code rows, the status line and
 * the friend-code entry. If any step fails, it shows a localized error. Other kinds treat the
 * string as a message to display and start a fresh referral request.
 */
package app.core.util;

import android.view.View;

import app.norlanor.FlowActivity;
import app.norlanor.R;

import io.appmetrica.analytics.impl.ReferralInfoCall;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ReferralInfoConsumer implements Consumer {
    public final FlowActivity activity;
    public final int kind;

    public ReferralInfoConsumer(FlowActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object value) {
        String input = (String) value;
        switch (kind) {
            case 0:
                try {
                    JSONObject response = new JSONObject(input);
                    activity.codeView.setText(response.getString("code"));
                    activity.invitedCountView.setText(Integer.toString(response.getInt("invited")));
                    activity.connectedCountView.setText(Integer.toString(response.getInt("activated")));
                    boolean invitesEnabled = response.optBoolean("registration_invites_enabled");
                    boolean registrationPaused = response.optBoolean("registration_paused");
                    boolean inviteUsed = invitesEnabled && response.optBoolean("registration_invite_used");
                    // 0 and 8 are View.VISIBLE and View.GONE. For example, invites enabled with
                    // the invite used gives 8, which hides the code label, the code row and the
                    // copy-link row.
                    int codeVisibility = !registrationPaused && !inviteUsed ? 0 : 8;
                    activity.yourCodeLabel.setVisibility(codeVisibility);
                    ((View) activity.codeView.getParent()).setVisibility(codeVisibility);
                    activity.copyLinkLayout.setVisibility(codeVisibility);
                    String statusText;
                    // A pause takes priority over a used invite. With neither, text appears only
                    // when invites are enabled.
                    if (registrationPaused) {
                        statusText = "Новые регистрации на паузе.";
                    } else if (inviteUsed) {
                        statusText = "Код приглашения уже использован.";
                    } else {
                        statusText = invitesEnabled ? "Код даёт одну регистрацию." : "";
                    }
                    activity.referralStatus.setText(statusText);
                    // The status line is shown when invites are enabled or registration is paused.
                    // When both are false the text is empty anyway.
                    activity.referralStatus.setVisibility((invitesEnabled || registrationPaused) ? View.VISIBLE : View.GONE);
                    // Without invites "claimed" is required, and its absence throws. Entering a
                    // friend's code is hidden once invites are enabled or a code was claimed.
                    boolean hideInviteEntry = invitesEnabled || response.getBoolean("claimed");
                    activity.inviteContainer.setVisibility(hideInviteEntry ? View.GONE : View.VISIBLE);
                    // The label copies the container's visibility, so the two stay in step.
                    activity.friendCodeLabel.setVisibility(activity.inviteContainer.getVisibility());
                    // Clears any earlier status once the data is shown.
                    activity.setStatus(R.color.text_secondary, "");
                    return;
                } catch (Exception parseError) {
                    activity.showError(ErrorMessages.localizedMessage(23));
                    return;
                }
            default:
                // The reload result is rendered by kind 0, which clears the status, so the input is
                // shown again after it. No failure runnable is passed.
                activity.startRequest(new ReferralInfoCall(11), null, new ReferralInfoConsumer(activity, 0).andThen(info -> activity.setStatus(R.color.highlight, input)));
                // The message is shown at once, while the reload is still running.
                activity.setStatus(R.color.highlight, input);
        }
    }
}
