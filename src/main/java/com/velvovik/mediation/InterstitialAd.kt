/*
 * Base of every network agent: a MediationUnit that initManager binds to its host, price and unit.
 * Load results pass from the adapter through onRequestSuccess, onRequestFailed or
 * onRequestTimeout. These update the loaded flag and the status, then tell the WaterfallContext.
 * Show events pass through the on* calls to the AdCallback content listener. A null listener drops
 * its events.
 */
package com.velvovik.mediation

import ads.AdCallback
import ads.AdType
import android.app.Activity
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.mediation.WaterfallContext
import com.velvovik.internal.mediation.WaterfallHost

/**
 * The agent an adapter creates to load and show one ad. The adapter implements [requestAd] and
 * [showAd] and reports through the on* calls.
 */
abstract class InterstitialAd : MediationUnit(MediationInfo(null, null, 0), 0.0) {

    /**
     * Set by a successful load; cleared by a failure, a timeout, a show or destroy.
     */
    private var loadListener: WaterfallContext? = null
    private var loaded = false

    var contentListener: AdCallback? = null
        private set

    open val isShowWithoutNetwork: Boolean
        get() = false

    /** Revenue is reported later through [onAdRevenuePaid]. */
    open val isWaitForPayments: Boolean
        get() = false

    /** 0 floor, 1 bid, 2 undisclosed. */
    open val priceAccuracy: Int
        get() = 0

    open val creativeIdentifier: String?
        get() = null

    /**
     * Interstitial until a host is attached.
     */
    val adType: AdType
        get() = manager?.adType ?: AdType.Interstitial

    abstract fun requestAd()

    abstract fun showAd(activity: Activity)

    open fun destroy() {
        loaded = false
    }

    open fun impressionComplete() {
    }

    fun initManager(host: WaterfallHost, cpm: Double, info: MediationInfo) {
        manager = host
        this.cpm = cpm
        networkInfo = info
        // The status is reset to 0 (ready) for the new binding.
        statusCode = 0
    }

    fun setLoadListener(listener: WaterfallContext?) {
        loadListener = listener
    }

    fun setContentListener(listener: AdCallback?) {
        contentListener = listener
    }

    open fun isAdCached(): Boolean = loaded

    fun onRequestSuccess() {
        loaded = true
        // Clears the error and the penalty, so isRequestAllowed is true at once.
        setErrorDelay("", 0, 0)
        log("Loaded")
        loadListener?.onAdLoaded(this)
    }

    override fun onRequestFailed(message: String?, code: Int, delay: Int) {
        // The flag and status change before the waterfall is told, so its handler sees the failed
        // state.
        loaded = false
        super.onRequestFailed(message, code, delay)
        loadListener?.onAdFailedToLoad(this)
    }

    override fun onRequestTimeout() {
        loaded = false
        super.onRequestTimeout()
        loadListener?.onAdFailedToLoad(this)
    }

    fun onAdShown() {
        // A shown ad is spent: isAdCached is false until the next success, unless a subclass
        // overrides it.
        loaded = false
        contentListener?.onShown(AdImpression(this))
    }

    fun onAdFailedToShow(message: String) {
        // Leaves loaded unchanged, so the ad still reads as cached after a failed show.
        contentListener?.onShowFailed(message)
    }

    fun onAdClicked() {
        contentListener?.onClicked()
    }

    fun onAdCompleted() {
        contentListener?.onComplete()
    }

    fun onAdClosed() {
        contentListener?.onClosed()
    }

    /**
     * Only a listener that also implements RevenueListener, as InterstitialContent does, receives
     * revenue.
     */
    fun onAdRevenuePaid() {
        (contentListener as? ads.RevenueListener)?.onAdRevenuePaid(AdImpression(this))
    }
}
