/*
 * Runs one step of the rewarded-ad flow on the UI thread once a reward session is known. For kind
 * 0 it checks that the activity is alive, can load an ad and is still within the session's
 * deadline. If so, it stores the session on the activity, restarts the activity's 30-second
 * timeout and starts ad SDK initialization, with a callback that holds the activity weakly.
 * Otherwise it finishes the activity with an error. Kind 1 and higher pass the three session
 * values to the target's b method.
 */
package app.core.util;

import android.os.Handler;
import android.os.SystemClock;

import app.norlanor.DemoAdActivity;
import app.tasks.CallbackTask;

import com.yandex.mobile.ads.common.YandexAds;

import io.appmetrica.analytics.AppMetrica;

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

import yads.c06;
import yads.sn;

public final class AdLoadTask implements Runnable {
    public final Object target;
    public final String sessionId;
    /**
     * Compared in run with SystemClock.elapsedRealtime, so it must be on that clock; RewardTask
     * derives it from the request time and the session's remaining lifetime.
     */
    public final long deadline;
    /**
     * Server expiry in epoch milliseconds; here it is only copied onto the activity.
     */
    public final long expiresAt;
    /**
     * 0 selects the activity path, 1 casts the target to c06, and any other value casts it to sn.
     */
    public final int kind;

    /**
     * Fixes kind 0; note that deadline comes before sessionId here, unlike the general
     * constructor.
     */
    public AdLoadTask(DemoAdActivity activity, long deadline, String sessionId, long expiresAt) {
        this.kind = 0;
        this.target = activity;
        this.deadline = deadline;
        this.sessionId = sessionId;
        this.expiresAt = expiresAt;
    }

    public AdLoadTask(Object target, String sessionId, long deadline, long expiresAt, int kind) {
        this.kind = kind;
        this.target = target;
        this.sessionId = sessionId;
        this.deadline = deadline;
        this.expiresAt = expiresAt;
    }

    @Override
    public final void run() {
        Object target = this.target;
        switch (kind) {
            case 0:
                DemoAdActivity activity = (DemoAdActivity) target;
                // A dead activity makes the task do nothing, not even the error finish below.
                if (activity.isAlive()) {
                    if (activity.canLoadAd()) {
                        long now = SystemClock.elapsedRealtime();
                        // Strict comparison: with deadline 120000, now 119999 proceeds and now
                        // 120000 falls through to the error.
                        if (now < deadline) {
                            activity.sessionId = sessionId;
                            activity.sessionDeadline = deadline;
                            activity.sessionExpires = expiresAt;
                            Handler handler = activity.handler;
                            RewardTask timeoutTask = activity.timeoutTask;
                            // Removing before posting leaves a single pending timeout, restarted
                            // from 30 seconds, even if this runs more than once.
                            handler.removeCallbacks(timeoutTask);
                            activity.statusText.setText("Загружаем рекламу…");
                            handler.postDelayed(timeoutTask, 30000L);
                            ThreadPoolExecutor executor = Analytics.executor;
                            if (!AppHelpers.isUuid("00000000-0000-0000-0000-000000000000")) {
                                try {
                                    AppMetrica.setDataSendingEnabled(false);
                                } catch (RuntimeException | LinkageError ignored) {
                                }
                            }
                            // Ads are initialized without consent, location or analytics reporting
                            YandexAds.setUserConsent(false);
                            YandexAds.setLocationTracking(false);
                            YandexAds.setAppAdAnalyticsReporting(false);
                            // The callback reaches the activity only through this weak reference,
                            // so it does not keep a finished activity in memory.
                            WeakReference reference = new WeakReference<>(activity);
                            YandexAds.initialize(activity.getApplicationContext(), new CallbackTask(11, reference));
                            return;
                        }
                    }
                    // Reached when the activity cannot load an ad or the session deadline has
                    // passed.
                    activity.finishWithError(ErrorMessages.localizedMessage(9));
                }
                return;
            case 1:
                ((c06) target).b(sessionId, deadline, expiresAt);
                return;
            default:
                ((sn) target).b(sessionId, deadline, expiresAt);
                return;
        }
    }
}
