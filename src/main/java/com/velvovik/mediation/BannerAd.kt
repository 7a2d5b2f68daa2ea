package com.velvovik.mediation

import ads.AdSize
import android.app.Activity
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An agent whose ad is a view placed in a banner view.
 */
abstract class BannerAd : InterstitialAd() {

    abstract val view: View?

    /** The library refreshes this ad; false when the network refreshes it itself. */
    open val refreshable: Boolean
        get() = true

    val refreshPaused = AtomicBoolean(false)

    val size: AdSize
        get() = manager?.adSize() ?: AdSize.BANNER

    /** 0 banner, 1 adaptive, 2 bookend, 3 smart. */
    val sizeId: Int
        get() = when {
            size.isAdaptive() -> 1
            size == AdSize.BOOKEND -> 2
            size.mode == 2 || size == AdSize.SMART -> 3
            else -> 0
        }

    override fun showAd(activity: Activity) {
        onAdFailedToShow("A banner is shown in its view")
    }

    open fun create() {
    }

    open fun resume() {
    }

    open fun pause() {
    }
}
