// Stands in for the Yandex mobile ads SDK.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
