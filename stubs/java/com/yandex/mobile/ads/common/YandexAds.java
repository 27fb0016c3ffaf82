// Stands in for the Yandex mobile ads SDK: initialization reports completion on the main thread.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class YandexAds {
    public static void setUserConsent(boolean consent) {
    }

    public static void setLocationTracking(boolean enabled) {
    }

    public static void setAppAdAnalyticsReporting(boolean enabled) {
    }

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
