/*
 * Applies a successful background result on the UI thread; ConnectTask posts it. generation must
 * still equal the activity's requestCounter, so a result from an older request is ignored. Action
 * 0 follows a connection prepare and needs the activity to still be connecting; any other action
 * follows profile bootstrap and needs the activity in the foreground. Both clear the preparation
 * task and thread, reload the profile and refresh the UI.
 */
package app.core.util;

import android.os.Build;

import app.norlanor.MainActivity;

public final class MainStateUpdate implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final long generation;

    public MainStateUpdate(MainActivity activity, long generation, int action) {
        this.action = action;
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity activity = this.activity;
                if (generation == activity.requestCounter && activity.isConnecting) {
                    activity.isPreparing = false;
                    activity.prepareClient = null;
                    activity.prepareThread = null;
                    activity.refreshProfile();
                    // Runs after the profile reload, so it works with the status that ConnectTask
                    // just recorded.
                    activity.checkPendingConnect();
                    activity.refreshUi();
                }
                break;
            default:
                MainActivity mainActivity = this.activity;
                if (generation == mainActivity.requestCounter && mainActivity.isForeground) {
                    mainActivity.isAccessPending = false;
                    mainActivity.prepareClient = null;
                    mainActivity.prepareThread = null;
                    mainActivity.refreshProfile();
                    // Checked in order: an outdated client gets only the update dialog; on API 33
                    // and later, a missing notification permission is requested with code 12;
                    // otherwise preparation starts. Any checkSelfPermission result other than 0
                    // counts as not granted.
                    if (mainActivity.profile.isClientTooOld()) {
                        mainActivity.showUpdateDialogIfNeeded();
                    } else if (Build.VERSION.SDK_INT >= 33 &&
                            mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 12);
                    } else {
                        mainActivity.startPreparation();
                    }
                    mainActivity.refreshUi();
                }
                break;
        }

    }
}
