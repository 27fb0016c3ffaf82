// Stands in for the Yandex mobile ads SDK: the revenue record (JSON) of one impression.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
    String getRawData();
}
