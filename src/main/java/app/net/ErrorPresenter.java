/*
 * Shows error messages one at a time as dialogs in an activity. Through the second constructor, it
 * instead guards a disk cache entry edit so the edit ends either in a commit through EditSink or
 * in an abort through release. report drops empty and duplicate messages, queues the rest, logs an
 * event key matched from the message text, and then calls showErrorDialog. showErrorDialog takes
 * the oldest queued message and keeps the open dialog in lastError, so only one dialog is shown at
 * a time.
 */
package app.net;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import lang.IntEnums;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.core.util.DismissListener;
import app.core.util.ErrorMessages;
import app.core.util.SupportLog;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Both modes reuse the same fields. In activity mode, pending is a message queue, dialog holds the
 * shown text and lastError the open dialog. In edit mode, dialog is the Cache lock, pending
 * the sink and lastError the EditSink.
 */
public final class ErrorPresenter {
    public final Object host;
    public final Object pending;
    public Object dialog;
    public Object lastError;
    /**
     * In edit mode, this is set once under the Cache lock by EditSink.close or release, whichever
     * comes first. In activity mode, showErrorDialog proceeds only while it is true.
     */
    public boolean closed;

    // Used for showing queued error messages in an activity.
    public ErrorPresenter(AppCompatActivity activity) {
        // Queue of messages still to show, oldest first.
        this.pending = new ArrayDeque<>();
        this.host = activity;
    }

    // Used for writing a cache entry through an edit sink.
    public ErrorPresenter(okhttp3.Cache owner, okhttp3.internal.cache.DiskLruCache.Editor editor) {
        this.dialog = owner;
        this.host = editor;
        // Sink index 1 of the editor receives the entry body.
        this.pending = editor.newSink(1);
        // The EditSink gets this presenter, so both share the closed flag and the same lock.
        this.lastError = new EditSink(owner, this, (okio.Sink) this.pending);
    }

    public void release() {
        // Locks the same Cache object as EditSink.close, so commit and abort never both run.
        synchronized ((okhttp3.Cache) this.dialog) {
            if (this.closed) return;
            this.closed = true;
        }
        // Closes the body sink and then aborts the edit. An IOException from abort is ignored.
        okhttp3.internal.Util.closeQuietly((okio.Sink) this.pending);
        try {
            ((okhttp3.internal.cache.DiskLruCache.Editor) this.host).abort();
        } catch (IOException e) {
        }
    }

    public void showErrorDialog() {
        // Nothing happens unless closed is set and no dialog is held in lastError.
        if (!this.closed || this.lastError != null) return;
        ArrayDeque pending = (ArrayDeque) this.pending;
        if (pending.isEmpty()) return;
        AppCompatActivity activity = (AppCompatActivity) this.host;
        // Skips showing on an activity that is finishing or destroyed, and the message stays
        // queued.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The shown text is kept so report can ignore the same message while it is on screen.
        this.dialog = (String) pending.removeFirst();
        // The title and button text are chosen by the language of the first configured locale.
        boolean isRussian = "ru".equals(activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        String title = isRussian ? "Ошибка" : "Error";
        builder.setTitle(title);
        builder.setMessage((String) this.dialog);
        builder.setPositiveButton(isRussian ? "Закрыть" : "Close", null);
        // While lastError holds this dialog, further calls show nothing.
        this.lastError = builder.create();
        ((AlertDialog) this.lastError).setOnDismissListener(new DismissListener(0, this));
        ((AlertDialog) this.lastError).show();
    }

    // Queues a new message, logs an event key derived from it and shows the next dialog.
    public void report(String message) {
        // Null and empty messages are dropped without logging.
        if (message == null || message.isEmpty()) return;
        if (message.equals((String) this.dialog)) return;
        ArrayDeque pending = (ArrayDeque) this.pending;
        // A message already waiting in the queue is not added or logged again.
        if (pending.contains(message)) return;
        pending.addLast(message);
        Object host = this.host;
        // Stays unknown if no code's message text matches.
        String suffix = "unknown";
        loop:
        for (int code : IntEnums.values(26)) {
            // A message matches a code if it equals either language's text for that code, and the
            // first match ends the loop.
            if (ErrorMessages.russianMessage(code).equals(message) || ErrorMessages.englishMessage(code).equals(message)) {
                switch (code) {
                    case 1:
                        suffix = "NETWORK";
                        break loop;
                    case 2:
                        suffix = "UNAVAILABLE";
                        break loop;
                    case 3:
                        suffix = "STORAGE";
                        break loop;
                    case 4:
                        suffix = "CONNECTION";
                        break loop;
                    case 5:
                        suffix = "WAITING";
                        break loop;
                    case 6:
                        suffix = "PERMISSION";
                        break loop;
                    case 7:
                        suffix = "ACCESSENDED";
                        break loop;
                    case 8:
                        suffix = "ADUNAVAILABLE";
                        break loop;
                    case 9:
                        suffix = "ADEXPIRED";
                        break loop;
                    case 10:
                        suffix = "REWARDSAVE";
                        break loop;
                    case 11:
                        suffix = "REWARDCONFIRM";
                        break loop;
                    case 12:
                        suffix = "ACCESSDENIED";
                        break loop;
                    case 13:
                        suffix = "ALREADYDONE";
                        break loop;
                    case 14:
                        suffix = "NOTFOUND";
                        break loop;
                    case 15:
                        suffix = "ADINCOMPLETE";
                        break loop;
                    case 16:
                        suffix = "RATELIMIT";
                        break loop;
                    case 17:
                        suffix = "MESSAGESHORT";
                        break loop;
                    case 18:
                        suffix = "MESSAGELONG";
                        break loop;
                    case 19:
                        suffix = "CONTACTLONG";
                        break loop;
                    case 20:
                        suffix = "LINK";
                        break loop;
                    case 21:
                        suffix = "SHARE";
                        break loop;
                    case 22:
                        suffix = "SUPPORT";
                        break loop;
                    case 23:
                        suffix = "REFERRALS";
                        break loop;
                    case 24:
                        suffix = "INVITE";
                        break loop;
                    case 25:
                        suffix = "SUPPORTSENT";
                        break loop;
                    case 26:
                        suffix = "INVITEAPPLIED";
                        break loop;
                    default:
                        throw null;
                }
            }
        }
        // For example, a message matching code 16 gives the key ui_error_ratelimit.
        String key = "ui_error_" + suffix.toLowerCase(Locale.ROOT);
        SupportLog.appendEvent((AppCompatActivity) host, key);
        // Tries to show the next queued message, which may be an earlier one.
        showErrorDialog();
    }
}
