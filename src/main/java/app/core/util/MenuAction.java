/*
 * Carries out a menu entry on a FlowActivity, chosen by kind. It opens the terms or privacy links,
 * the support, smart or referral pages in a new FlowActivity, or a fixed chat link. It can also
 * show a theme chooser. Kinds 4 and 5 start a referral request, passing the same copy flag to
 * ReferralCodeSource, ReferralFailureLogger and ReferralShareConsumer so that fetching, failure
 * logging and the final action agree.
 */
package app.core.util;

import android.content.Intent;

import app.norlanor.FlowActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class MenuAction implements Runnable {
    public final int kind;
    public final FlowActivity activity;

    public MenuAction(FlowActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String terms = activity.settings.getString("terms_url");
                // An empty stored setting falls back to the built-in address; any non-empty value
                // is opened as stored.
                activity.openUrl(terms.isEmpty() ? "https://examplevpn.example/terms" : terms);
                return;
            case 1:
                String privacy = activity.settings.getString("privacy_url");
                activity.openUrl(privacy.isEmpty() ? "https://examplevpn.example/privacy" : privacy);
                return;
            case 2:
                activity.startActivity(new Intent(activity, FlowActivity.class).putExtra("page", "support"));
                return;
            case 3:
                activity.openUrl("https://t.me/examplevpnapp");
                return;
            case 4:
                // With copy false the source may return the invite text with the code, and the
                // consumer opens a share chooser. Kind 5 passes true, so only the link is copied
                // to the clipboard.
                activity.startRequest(new ReferralCodeSource(false), new ReferralFailureLogger(false), new ReferralShareConsumer(activity, false));
                return;
            case 5:
                activity.startRequest(new ReferralCodeSource(true), new ReferralFailureLogger(true), new ReferralShareConsumer(activity, true));
                return;
            case 6:
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("Тема");
                String[] themes = {"Как в системе", "Светлая", "Тёмная"};
                // Selects the checked row from the stored theme: "-1" gives row 0, "1" gives row
                // 1, and any other stored value gives row 2.
                int selected = activity.settings.getString("theme").equals("-1") ? 0 :
                        (activity.settings.getString("theme").equals("1") ? 1 : 2);
                // The chosen row is handled by DialogClickListener kind 0, which receives the
                // activity.
                DialogClickListener listener = new DialogClickListener(0, activity);
                builder.setSingleChoiceItems(themes, selected, listener);
                builder.create().show();
                return;
            case 7:
                activity.startActivity(new Intent(activity, FlowActivity.class).putExtra("page", "smart"));
                return;
            default:
                activity.startActivity(new Intent(activity, FlowActivity.class).putExtra("page", "referral"));
                return;
        }
    }
}
