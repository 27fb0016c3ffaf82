// Stands in for the Yandex mobile ads SDK: a failed ad load.
package com.yandex.mobile.ads.common;

public class AdRequestError {
}
