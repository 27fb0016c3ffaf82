/*
 * Handles the main screen's buttons, with the action fixed per listener instance. 0 saves the
 * invite code, 1 and 2 open the support and settings pages of FlowActivity, 3 starts the rewarded
 * ad flow, 4 opens the Telegram link from settings, and any other value opens the referral page.
 */
package app.core.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.norlanor.DemoAdActivity;
import app.norlanor.FlowActivity;
import app.norlanor.KlykVpnService;
import app.norlanor.MainActivity;

import java.util.Locale;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                MainActivity act = activity;
                // The invite is trimmed and upper-cased with Locale.ROOT so the result does not
                // depend on device language; for example, " ab12 " becomes "AB12".
                String invite = act.inviteInput.getText().toString().trim().toUpperCase(Locale.ROOT);
                act.vpnState.setInviteCode(invite);
                act.updateRegistrationUi();
                break;
            case 1:
                activity.startActivity(new Intent(activity, FlowActivity.class).putExtra("page", "support"));
                break;
            case 2:
                activity.startActivity(new Intent(activity, FlowActivity.class).putExtra("page", "settings"));
                break;
            case 3:
                MainActivity main = activity;
                // The profile is reloaded first so canReward sees current data; if the VPN is not
                // running or no reward is available, only the UI is refreshed.
                main.refreshProfile();
                if (!KlykVpnService.state.equals("running")
                        || !main.profile.canReward(main.settings.getString("api"))) {
                    main.refreshUi();
                    break;
                }
                // Started for a result with request code 14, with the current connection id passed
                // as an extra.
                main.startActivityForResult(new Intent(main, DemoAdActivity.class).putExtra("connection_id", main.profile.connectionId), 14);
                break;
            case 4:
                MainActivity mainActivity = activity;
                String telegramUrl = mainActivity.settings.getString("telegram_url");
                // A missing link shows the same message as an invalid one.
                if (telegramUrl.isEmpty()) {
                    mainActivity.showMessage(ErrorMessages.localizedMessage(20));
                    return;
                }
                try {
                    Uri link = Uri.parse(telegramUrl);
                    // Only https links are opened; any other scheme, a parse failure or a failed
                    // fallback launch goes to the catch below and shows the error message.
                    if (!"https".equals(link.getScheme())) {
                        throw new IllegalArgumentException();
                    }

                    // The Telegram app is tried first by package name; if no activity in that
                    // package handles the link, it opens in any app that can.
                    Intent intent = new Intent("android.intent.action.VIEW", link)
                            .setPackage("org.telegram.messenger");
                    try {
                        mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", link));
                    }
                } catch (Exception e) {
                    mainActivity.showMessage(ErrorMessages.localizedMessage(20));
                }
                break;
            default:
                activity.startActivity(new Intent(activity, FlowActivity.class).putExtra("page", "referral"));
                break;
        }
    }
}
