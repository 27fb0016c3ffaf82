// Stands in for the Yandex ads SDK multi-banner container view and its layout-change handler.
package com.monetization.ads.nativeads.view.pager

import android.view.View

class MultiBannerControlsContainer {
    companion object {
        @JvmStatic fun b(c: MultiBannerControlsContainer, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {}
    }
}
