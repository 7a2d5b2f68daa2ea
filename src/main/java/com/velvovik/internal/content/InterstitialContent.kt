/*
 * Passes a shown fullscreen ad's events from its agent to the app's listener. On a failed show or
 * a close, the show request is finished before the listener hears of it. Revenue goes through the
 * revenue path, which the flags can cut short.
 */
package com.velvovik.internal.content

import ads.AdImpression
import ads.AdType
import ads.RevenueListener
import com.velvovik.mediation.InterstitialAd

/**
 * A fullscreen ad being shown: reports its events to the app's callback. An interstitial's
 * impression starts the interval to the next one.
 */
internal class InterstitialContent(
    private val request: AdShowRequest,
    private val agent: InterstitialAd
) : BaseAdContent(request.controller, request.callback), RevenueListener {

    override fun onShown(ad: AdImpression) {
        if (agent.adType == AdType.Interstitial) AdShowRequest.lastShown.set(System.currentTimeMillis())
        handleShown(agent)
        trackEvent("", agent)
    }

    override fun onAdRevenuePaid(ad: AdImpression) {
        // When all TRACKED bits are set in flags, a later payment is neither logged nor sent
        // again.
        if (flags and TRACKED == TRACKED) return
        logImpression(agent, ad as com.velvovik.internal.content.AdImpression)
        AdEvents(listener).send(2, ad)
    }

    override fun onShowFailed(message: String) {
        request.finish()
        listener?.onShowFailed(message)
    }

    override fun onClicked() {
        listener?.onClicked()
    }

    override fun onComplete() {
        listener?.onComplete()
    }

    override fun onClosed() {
        // The content is marked closed and the request finished before the app's listener is told.
        markClosed()
        request.finish()
        listener?.onClosed()
    }
}
