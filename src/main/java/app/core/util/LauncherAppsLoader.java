/*
 * Scans the package manager for apps that have a launcher entry and builds a list of AppItem
 * package/label pairs, leaving out this app and repeated packages. It also builds a set of the
 * packages it accepted. The list is sorted and then handed, with the set and the views, adapter
 * and selection passed to the constructor, to ExcludedListUpdate on the UI thread. If the thread
 * is interrupted during the scan, nothing is posted.
 */
package app.core.util;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import app.norlanor.FlowActivity;

import com.google.android.material.button.MaterialButton;

import comparators.LabelComparator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Off-thread scan of launcher-visible packages, pushed back to the UI via {@link ExcludedListUpdate}.
 */
public final class LauncherAppsLoader implements Runnable {

    /**
     * Apart from activity, these fields are only forwarded to ExcludedListUpdate and never touched
     * here, so no view is used off the main thread.
     */
    public final FlowActivity activity;
    public final TextView bannerView;
    public final HashSet selected;
    public final ExcludedAppsAdapter listAdapter;
    public final MaterialButton button;

    public LauncherAppsLoader(
            FlowActivity activity,
            TextView bannerView,
            HashSet selected,
            ExcludedAppsAdapter listAdapter,
            MaterialButton button) {
        this.activity = activity;
        this.bannerView = bannerView;
        this.selected = selected;
        this.listAdapter = listAdapter;
        this.button = button;
    }

    @Override
    public final void run() {
        // Query launcher activities; stops early if the thread is interrupted.
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Flags 0 adds no extra match filter. The query returns one ResolveInfo per launcher
        // activity, so a package with several launcher activities appears more than once.
        List<ResolveInfo> resolved = activity.getPackageManager().queryIntentActivities(launcher, 0);
        ArrayList<AppItem> apps = new ArrayList<>();
        HashSet<String> packages = new HashSet<>();
        for (ResolveInfo info : resolved) {
            // The interrupt is checked once per entry. An early return posts no update, so the UI
            // keeps its previous state.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            String packageName = info.activityInfo.packageName;
            // Skip this app itself and duplicate packages.
            if (!packageName.equals(activity.getPackageName()) && packages.add(packageName)) {
                apps.add(
                        new AppItem(
                                packageName,
                                info.loadLabel(activity.getPackageManager()).toString()));
            }
        }
        apps.sort(new LabelComparator(1));
        // The update is posted rather than applied here because the views and adapter belong to
        // the main thread.
        activity.runOnUiThread(
                new ExcludedListUpdate(
                        activity,
                        bannerView,
                        selected,
                        packages,
                        listAdapter,
                        apps,
                        button));
    }
}
