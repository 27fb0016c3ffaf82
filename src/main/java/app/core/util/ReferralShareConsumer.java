/*
 * Takes the referral text produced by ReferralCodeSource and, depending on copy, either places it
 * on the clipboard or opens a share chooser. Both outcomes are reported as a referral_action event
 * carrying the action name. On success the user sees a highlighted status line; on failure a
 * failure event is tracked and a localized error is shown.
 */
package app.core.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;

import app.norlanor.FlowActivity;
import app.norlanor.R;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class ReferralShareConsumer implements Consumer {
    public final FlowActivity activity;
    public final boolean copy;

    public ReferralShareConsumer(FlowActivity activity, boolean copy) {
        this.activity = activity;
        this.copy = copy;
    }

    @Override
    public final void accept(Object info) {
        String link = (String) info;
        boolean copy = this.copy;
        try {
            // true stores a plain-text clip labelled with the app name. false wraps an ACTION_SEND
            // text intent in a chooser, so the user picks the target app.
            if (copy) {
                ClipData clip = ClipData.newPlainText("Example VPN", link);
                // If the service were missing, the call below would throw NullPointerException,
                // which the catch treats as a failed action.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                clipboard.setPrimaryClip(clip);
            } else {
                Intent intent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", link);
                Intent chooser = Intent.createChooser(intent, "Пригласить друга");
                activity.startActivity(chooser);
            }
            String outcomeAction = copy ? "copy" : "share";
            Analytics.track("referral_action", ErrorMessages.actionOutcomeMap(outcomeAction));
            String message = copy ? "Скопировано." : "Выберите приложение для отправки.";
            activity.setStatus(R.color.highlight, message);
        } catch (RuntimeException e) {
            String failAction = copy ? "copy" : "share";
            // The failure parameters are built here with outcome "failed" instead of through
            // actionOutcomeMap. They use the same duplicate-key check as the other events.
            Map.Entry[] entries = {new AbstractMap.SimpleEntry<>("action", failAction),
                    new AbstractMap.SimpleEntry<>("outcome", "failed")};
            HashMap map = new HashMap<>(2);
            for (int i = 0; i < 2; i++) {
                Map.Entry entry = entries[i];
                Object key = entry.getKey();
                if (ErrorMessages.putEntry(key, entry, map, key) != null) {
                    throw new IllegalArgumentException(ErrorMessages.prefixed(key, "duplicate key: "));
                }
            }
            Analytics.track("referral_action", Collections.unmodifiableMap(map));
            activity.showError(ErrorMessages.localizedMessage(21));
        }
    }
}
