// Stands in for the Yandex mobile ads SDK: showing reports shown, impression, reward and dismissal on the main thread.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class RewardedAd {
    private static final String IMPRESSION = "{\"adType\":\"rewarded\",\"currency\":\"USD\",\"revenue\":\"0.001\",\"revenueUSD\":\"0.001\",\"precision\":\"estimated\"}";
    private RewardedAdEventListener listener;

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Each step reads the listener again, so a listener cleared meanwhile hears nothing more.
        handler.post(() -> { if (listener != null) listener.onAdShown(); });
        handler.post(() -> { if (listener != null) listener.onAdImpression(() -> IMPRESSION); });
        handler.post(() -> { if (listener != null) listener.onRewarded(new Reward() { }); });
        handler.post(() -> { if (listener != null) listener.onAdDismissed(); });
    }
}
