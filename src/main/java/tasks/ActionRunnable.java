package tasks;

import com.google.android.material.textfield.TextInputEditText;

import app.norlanor.DemoAdActivity;
import app.norlanor.FlowActivity;

import app.core.util.ReferralInfoConsumer;

import calls.ActivityApiCall;

import io.appmetrica.analytics.impl.AnalyticsTask;

import java.util.Locale;

/**
 * Activity runnables chosen by kind. 26: ends the reward screen with the given message (posted to
 * the UI thread). 27: "Применить код" applies the friend code typed in the field, as the stored
 * invite is applied when the referral page opens.
 */
public final class ActionRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg;

    public ActionRunnable(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        if (kind == 26) {
            ((DemoAdActivity) target).finishWithError((String) arg);
            return;
        }
        FlowActivity activity = (FlowActivity) target;
        String code = ((TextInputEditText) arg).getText().toString().trim().toUpperCase(Locale.ROOT);
        if (!code.isEmpty()) {
            activity.startRequest(new ActivityApiCall(activity, 5, code), new AnalyticsTask(4), new ReferralInfoConsumer(activity, 1));
        }
    }
}
