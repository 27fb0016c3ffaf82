// Stands in for the Yandex mobile ads SDK: the reward the viewer earned.
package com.yandex.mobile.ads.rewarded;

public interface Reward {
}
