/*
 * Handles a dialog button press by dispatching on kind. Kind 0 turns the pressed index into an
 * AppCompat night mode, saves it to the activity's settings and applies it app-wide. Kind 1 opens
 * the profile's update URL in another app. Any other kind passes the cast function, the dialog and
 * the index to tl0.a.
 */
package app.core.util;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatDelegate;

import app.norlanor.FlowActivity;
import app.norlanor.MainActivity;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import yads.tl0;

/**
 * Dialog-button click listeners; {@code kind} selects the action and {@code target} is the object
 * it acts on.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // target must match kind: FlowActivity for 0, MainActivity for 1, Function1 for 2,
        // Function0 otherwise; a mismatch throws ClassCastException.
        switch (kind) {
            case 0 -> {
                // Theme picker: 0 = system, 1 = light, anything else = dark.
                FlowActivity flow = (FlowActivity) target;
                // Each index maps to a night-mode constant; for example, which 1 gives
                // MODE_NIGHT_NO, and 2 or any larger index gives MODE_NIGHT_YES.
                int mode;
                if (which == 0) {
                    mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                } else if (which == 1) {
                    mode = AppCompatDelegate.MODE_NIGHT_NO;
                } else {
                    mode = AppCompatDelegate.MODE_NIGHT_YES;
                }
                // The setting is kept as the decimal text of the mode constant, so the comparison
                // on the next line is a string comparison.
                String value = Integer.toString(mode);
                // The analytics event fires only when the stored value changes; choosing the
                // current theme again logs nothing but still rewrites the setting and reapplies
                // the mode.
                if (!flow.settings.getString("theme").equals(value)) {
                    final String theme =
                            which == 0 ? "system" : which == 1 ? "light" : "dark";
                    Analytics.track(
                            "settings_changed",
                            Map.of("setting", "theme", "value", theme));
                }
                flow.settings.putString("theme", value);
                dialog.dismiss();
                // This applies the mode to the whole app, after the choice is saved and the dialog
                // is dismissed.
                AppCompatDelegate.setDefaultNightMode(mode);
            }
            case 1 -> {
                MainActivity main = (MainActivity) target;
                try {
                    main.startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(main.profile.updateUrl)));
                } catch (ActivityNotFoundException e) {
                    main.showMessage(ErrorMessages.localizedMessage(20));
                }
            }
            case 2 -> tl0.a((Function1) target, dialog, which);
            default -> tl0.a((Function0) target, dialog, which);
        }
    }
}
