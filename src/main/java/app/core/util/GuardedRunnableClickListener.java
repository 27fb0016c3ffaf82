package app.core.util;

import android.view.View;

import app.norlanor.FlowActivity;

/**
 * Click listener that runs an action unless the activity is busy.
 */
public final class GuardedRunnableClickListener implements View.OnClickListener {

    public final int kind;
    public final FlowActivity activity;
    public final Runnable action;

    public GuardedRunnableClickListener(FlowActivity activity, Runnable action, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // Both kinds behave the same: the action runs only when activity.busy is false, so a click
        // during a running request is dropped, not queued for later.
        switch (kind) {
            case 0 -> {
                // Ignore clicks while the activity is busy.
                if (!activity.busy) {
                    action.run();
                }
            }
            default -> {
                // Ignore clicks while the activity is busy.
                if (!activity.busy) {
                    action.run();
                }
            }
        }
    }
}
