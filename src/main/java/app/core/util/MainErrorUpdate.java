/*
 * Applies a failed background result on the UI thread, using the same generation and state checks
 * as MainStateUpdate. Action 0 ends the connect attempt and clears isConnecting as well as the
 * preparation fields; any other action ends profile bootstrap. An HttpStatusException shows its
 * own message, and any other error shows a fixed localized message that differs by action.
 */
package app.core.util;

import app.norlanor.MainActivity;

public final class MainErrorUpdate implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final long generation;
    public final Exception error;

    public MainErrorUpdate(MainActivity activity, long generation, Exception error, int action) {
        this.action = action;
        this.activity = activity;
        this.generation = generation;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity activity = this.activity;
                if (generation == activity.requestCounter && activity.isConnecting) {
                    activity.isConnecting = false;
                    activity.isPreparing = false;
                    activity.prepareClient = null;
                    activity.prepareThread = null;
                    activity.showMessage(error instanceof HttpStatusException
                            ? error.getMessage()
                            : ErrorMessages.localizedMessage(4));
                    activity.refreshUi();
                }
                break;
            default:
                MainActivity mainActivity = this.activity;
                if (generation == mainActivity.requestCounter && mainActivity.isForeground) {
                    mainActivity.isAccessPending = false;
                    mainActivity.prepareClient = null;
                    mainActivity.prepareThread = null;
                    if (error instanceof HttpStatusException) {
                        int status = ((HttpStatusException) error).statusCode;
                        // For these statuses, the stored access is cleared and saved while holding
                        // the store's lock, so other code that locks the store never sees it
                        // cleared but not yet persisted.
                        if (status == 403 || status == 422 || status == 428) {
                            VpnStatusStore store = mainActivity.vpnState;
                            synchronized (store) {
                                store.clearAccess();
                                store.persist();
                            }
                        }
                    }
                    mainActivity.showMessage(error instanceof HttpStatusException
                            ? error.getMessage()
                            : ErrorMessages.localizedMessage(1));
                    mainActivity.refreshUi();
                }
                break;
        }

    }
}
