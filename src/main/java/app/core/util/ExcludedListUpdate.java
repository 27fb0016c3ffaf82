package app.core.util;

import android.widget.TextView;

import app.norlanor.FlowActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Applies a finished app list load on the UI: removes the banner, keeps only selections still
 * present, appends new apps and re-enables the button.
 */
public final class ExcludedListUpdate implements Runnable {
    public final HashSet selected;
    public final MaterialButton button;
    public final FlowActivity activity;
    public final TextView bannerView;
    public final HashSet kept;
    public final ExcludedAppsAdapter adapter;
    public final ArrayList pending;

    public ExcludedListUpdate(FlowActivity activity, TextView bannerView, HashSet selected, HashSet kept, ExcludedAppsAdapter adapter, ArrayList pending, MaterialButton button) {
        this.activity = activity;
        this.bannerView = bannerView;
        this.selected = selected;
        this.kept = kept;
        this.adapter = adapter;
        this.pending = pending;
        this.button = button;
    }

    @Override
    public final void run() {
        int state = FlowActivity.DEFAULT_SLIDE;
        FlowActivity activity = this.activity;
        // Skipped when the activity is finishing or destroyed, so views of a dead activity are not
        // touched.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.contentLayout.removeView(bannerView);
            // Drops selected entries that are no longer in kept.
            selected.retainAll(kept);
            adapter.apps.addAll(pending);
            adapter.notifyDataSetChanged();
            button.setEnabled(true);
        }
    }
}
