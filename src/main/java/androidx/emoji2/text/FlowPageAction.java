package androidx.emoji2.text;

import android.content.Intent;

import app.core.util.Analytics;
import app.norlanor.FlowActivity;
import app.norlanor.KlykVpnService;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashSet;
import java.util.Map;

/**
 * FlowActivity runnables chosen by kind. 9: the referral page's refresh action; "Применить код" is
 * enabled while no request runs and the friend code is not blank. 10: "Сохранить" on the smart page;
 * saves the switch and the excluded apps, restarts a live tunnel so it picks them up, and closes
 * the page.
 */
public final class FlowPageAction implements Runnable {
    public final FlowActivity activity;
    public final Object first;
    public final Object second;
    public final int kind;

    public FlowPageAction(FlowActivity activity, Object first, Object second, int kind) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 9) {
            ((MaterialButton) first).setEnabled(!activity.busy
                && !((TextInputEditText) second).getText().toString().trim().isEmpty());
            return;
        }
        HashSet<String> draft = (HashSet<String>) first;
        boolean enabled = ((MaterialSwitch) second).isChecked();
        activity.settings.preferences.edit().putBoolean("smart", enabled)
            .putStringSet("excluded", new HashSet<>(draft)).apply();
        Analytics.track("smart_mode_saved", Map.of("enabled", enabled, "excluded_count", draft.size()));
        if (!KlykVpnService.state.equals("stopped")) {
            activity.startService(new Intent(activity, KlykVpnService.class).setAction("app.norlanor.RESTART"));
        }
        activity.finish();
    }
}
