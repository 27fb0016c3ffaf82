package io.appmetrica.analytics.impl;

import android.content.Context;

import app.core.util.Analytics;

import java.util.Map;

/**
 * Analytics runnables chosen by kind: 3 records a failed support request, 4 a failed referral
 * claim. The Context kind, run on Analytics.executor when the app comes to the foreground and
 * after the notification permission answer, has no work in this version.
 */
public final class AnalyticsTask implements Runnable {
    public final int kind;
    public final Context context;

    public AnalyticsTask(int kind) {
        this.kind = kind;
        this.context = null;
    }

    public AnalyticsTask(Context context) {
        this.kind = 0;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3 -> Analytics.track("support_send", Map.of("outcome", "failed"));
            case 4 -> Analytics.track("referral_action", Map.of("action", "claim", "outcome", "failed"));
            default -> {
            }
        }
    }
}
