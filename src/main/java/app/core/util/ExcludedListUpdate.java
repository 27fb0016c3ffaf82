/*
 * Finishes the excluded-apps screen once the app list has been gathered. It removes the loading
 * banner and trims the selection to packages still among the launcher apps. It then appends the
 * loaded apps to the adapter, refreshes it and enables the button. It changes views and adapter
 * data, so it has to run on the UI thread.
 */
package app.core.util;

import android.widget.TextView;

import app.norlanor.FlowActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashSet;

public final class ExcludedListUpdate implements Runnable {
    public final HashSet selected;
    public final MaterialButton button;
    public final FlowActivity activity;
    public final TextView bannerView;
    public final HashSet launcherPackages;
    public final ExcludedAppsAdapter adapter;
    public final ArrayList loadedApps;

    public ExcludedListUpdate(FlowActivity activity, TextView bannerView, HashSet selected, HashSet launcherPackages, ExcludedAppsAdapter adapter, ArrayList loadedApps, MaterialButton button) {
        this.activity = activity;
        this.bannerView = bannerView;
        this.selected = selected;
        this.launcherPackages = launcherPackages;
        this.adapter = adapter;
        this.loadedApps = loadedApps;
        this.button = button;
    }

    @Override
    public final void run() {
        // When the activity is finishing or destroyed, nothing is changed, including the selection
        // set.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.contentLayout.removeView(bannerView);
            // Drops selected entries that are no longer among the launcher apps.
            selected.retainAll(launcherPackages);
            // The loaded apps are appended to what the adapter already holds, not swapped in for
            // it.
            adapter.apps.addAll(loadedApps);
            adapter.notifyDataSetChanged();
            button.setEnabled(true);
        }
    }
}
