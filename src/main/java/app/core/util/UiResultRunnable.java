package app.core.util;

import app.norlanor.FlowActivity;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * Applies the result (kind 0) or the error (other kinds) of a background API call on the main
 * thread, unless a newer request has been dispatched meanwhile.
 */
public final class UiResultRunnable implements Runnable {

    public final int kind;
    public final FlowActivity activity;
    public final long requestId;
    public final Object callback;
    public final Serializable result;

    public UiResultRunnable(
            FlowActivity activity,
            long requestId,
            Object callback,
            Serializable result,
            int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.callback = callback;
        this.result = result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        switch (kind) {
            case 0 -> {
                // Drop results from superseded requests or for a finished activity.
                if (requestId != activity.requestId
                        || activity.isFinishing()
                        || activity.isDestroyed()) {
                    return;
                }
                // Reached only for the current request, so a stale reply can never end a newer
                // one.
                activity.finishRequest();
                ((Consumer) callback).accept((String) result);
            }
            default -> {
                // Drop results from superseded requests or for a finished activity.
                if (requestId != activity.requestId
                        || activity.isFinishing()
                        || activity.isDestroyed()) {
                    return;
                }
                activity.finishRequest();
                // The error callback may be null; the message below is shown either way.
                if (callback != null) {
                    ((Runnable) callback).run();
                }
                Exception e = (Exception) result;
                // An HttpStatusException message is shown as is; any other exception gets a
                // generic localized message.
                activity.showError(
                    e instanceof HttpStatusException
                            ? e.getMessage()
                            : ErrorMessages.localizedMessage(1));
            }
        }
    }
}
