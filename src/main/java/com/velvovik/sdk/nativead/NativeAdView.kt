package com.velvovik.sdk.nativead

import android.content.Context
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * A view that presents a native ad; [pendingAd] waits for the view to be placed.
 */
open class NativeAdView(context: Context) : FrameLayout(context) {

    var pendingAd: WeakReference<Any>? = null

    open fun setNativeAd(ad: Any) {
        tag = ad
    }
}
