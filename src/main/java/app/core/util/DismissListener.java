/*
 * Reacts to a dialog closing according to kind. Kind 0 resets an error presenter and asks it to
 * show its error dialog. Kind 1 clears the main screen's update dialog and may queue a follow-up
 * main-screen action. Kinds 2 through 4 pass the dialog to helper routines.
 */
package app.core.util;

import android.content.DialogInterface;

import app.norlanor.MainActivity;
import app.net.ErrorPresenter;

import kotlin.jvm.functions.Function0;

import yads.jf1;
import yads.rs0;
import yads.ss0;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Object owner;
    public final int kind;

    public DismissListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                ErrorPresenter presenter = (ErrorPresenter) owner;
                // Both fields are cleared before showErrorDialog runs, so it starts with no
                // current dialog and no pending error.
                presenter.dialog = null;
                presenter.lastError = null;
                presenter.showErrorDialog();
                return;
            case 1:
                MainActivity activity = (MainActivity) owner;
                activity.updateDialog = null;
                // The follow-up is posted to the main handler instead of running inside the
                // dismiss callback. It is queued only while the screen is in the foreground and
                // the profile is ready; otherwise only the dialog reference is dropped.
                if (activity.isForeground && activity.profile.isReady()) {
                    activity.mainHandler.post(new MainScreenAction(activity, 0));
                    return;
                }
                return;
            case 2:
                jf1.a((jf1) owner, dialogInterface);
                return;
            case 3:
                rs0.a((Function0) owner, dialogInterface);
                return;
            default:
                ss0.a((ss0) owner, dialogInterface);
                return;
        }
    }
}
