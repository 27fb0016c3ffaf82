// Stands in for the Yandex mobile ads SDK: a failed ad show.
package com.yandex.mobile.ads.common;

public class AdError {
}
