package app.tasks;

import app.core.util.Analytics;
import app.core.util.DeferredTask;
import app.core.util.ErrorMessages;
import app.norlanor.DemoAdActivity;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONObject;

import F0.RevenueData;

/**
 * Kind 11: once the ads SDK is initialized, loads the rewarded ad for a DemoAdActivity held weakly,
 * shows it and hands the reward to the claim. All callbacks arrive on the main thread.
 */
public final class CallbackTask implements InitializationListener, RewardedAdLoadListener, RewardedAdEventListener {
    public final int kind;
    public final WeakReference<DemoAdActivity> reference;

    public CallbackTask(int kind, WeakReference<DemoAdActivity> reference) {
        this.kind = kind;
        this.reference = reference;
    }

    @Override
    public final void onInitializationCompleted() {
        DemoAdActivity activity = reference.get();
        if (activity != null && activity.canLoadAd()) {
            // The ad unit is the profile's android_rewarded_id.
            activity.rewardedLoader = new RewardedAdLoader(activity);
            activity.rewardedLoader.setAdLoadListener(this);
            activity.rewardedLoader.loadAd(new AdRequestConfiguration.Builder(activity.adUnitId).build());
        }
    }

    @Override
    public final void onAdLoaded(RewardedAd ad) {
        DemoAdActivity activity = reference.get();
        if (activity != null && activity.canLoadAd()) {
            activity.rewardedAd = ad;
            ad.setAdEventListener(this);
            // The load timeout ends here; confirmReward posts its own for the claim.
            activity.handler.removeCallbacks(activity.timeoutTask);
            // Set before show, which pauses this screen: onPause would otherwise end the flow. The
            // reward session is open now, so a profile that can connect is enough from here on.
            activity.completed = true;
            activity.fallbackAllowed = true;
            ad.show(activity);
        }
    }

    @Override
    public final void onAdFailedToLoad(AdRequestError error) {
        onAdFailedToShow(null);
    }

    @Override
    public final void onAdFailedToShow(AdError error) {
        DemoAdActivity activity = reference.get();
        if (activity != null) {
            activity.finishWithError(ErrorMessages.localizedMessage(8));
        }
    }

    @Override
    public final void onAdShown() {
        Analytics.reportRewardView("started");
    }

    @Override
    public final void onAdImpression(ImpressionData data) {
        // The USD revenue goes to AppMetrica on the analytics executor; a missing record is skipped.
        try {
            JSONObject impression = new JSONObject(data.getRawData());
            RevenueData revenue = new RevenueData(new BigDecimal(impression.getString("revenueUSD")), Currency.getInstance("USD"), impression.optString("precision"));
            Analytics.executor.execute(new DeferredTask(Analytics.epoch, revenue, 1));
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onRewarded(Reward reward) {
        DemoAdActivity activity = reference.get();
        Analytics.reportRewardView("completed");
        if (activity != null) {
            activity.confirmReward();
        }
    }

    @Override
    public final void onAdDismissed() {
        DemoAdActivity activity = reference.get();
        // Closed before the reward: confirmReward never set adStarted.
        if (activity != null && !activity.adStarted) {
            activity.finishWithError(ErrorMessages.localizedMessage(15));
        }
    }
}
