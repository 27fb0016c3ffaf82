// Stands in for the Yandex mobile ads SDK: loads a rewarded ad for an ad unit id that is not blank, fails for a blank one.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public final class RewardedAdLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        boolean found = !configuration.getAdUnitId().isBlank();
        handler.post(() -> {
            if (listener == null) return;
            if (found) listener.onAdLoaded(new RewardedAd());
            else listener.onAdFailedToLoad(new AdRequestError());
        });
    }

    public void cancelLoading() {
        handler.removeCallbacksAndMessages(null);
    }
}
