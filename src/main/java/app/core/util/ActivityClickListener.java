package app.core.util;

import android.view.View;

import app.norlanor.FlowActivity;

/**
 * Click listener that runs one of a fixed set of actions on the activity, selected by {@code kind}.
 */
public final class ActivityClickListener implements View.OnClickListener {

    public final int kind;
    public final FlowActivity activity;

    public ActivityClickListener(FlowActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 completes onboarding with true; every other kind, including unexpected values,
        // finishes the activity.
        switch (kind) {
            case 0 -> activity.completeOnboarding(true);
            default -> activity.finish();
        }
    }
}
