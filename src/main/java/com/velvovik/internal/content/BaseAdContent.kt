/*
 * Shared state and reporting for an ad's lifetime. The flags bitmask records SHOWN, TRACKED and
 * CLOSED, and each method checks it so that a stage runs once. handleShown sends the show event
 * and, unless the impression was already tracked or payment is awaited, logs it through
 * logImpression. trackEvent sends an analytics impression event when the analytics flags allow
 * this kind of agent.
 */
package com.velvovik.internal.content

import ads.AdCallback
import android.os.Bundle
import com.velvovik.internal.ErrorReporter
import com.velvovik.internal.impl.BannerView
import com.velvovik.internal.mediation.AdController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.BannerAd
import com.velvovik.mediation.InterstitialAd
import com.velvovik.sdk.base.AnalyticsEvents
import util.Numbers

internal abstract class BaseAdContent(
    val controller: AdController,
    @JvmField var listener: AdCallback?
) {

    var flags = 0

    open fun onAgentChanged(agent: InterstitialAd) {

    }

    open fun onAgentFailed(agent: InterstitialAd, error: Throwable) {
        // Setting SHOWN and TRACKED after a failure makes a later handleShown return at once.
        flags = SHOWN or TRACKED
    }

    /**
     * Called before the banner view it belonged to moves on: a banner's content is destroyed.
     */
    open fun bindView(view: BannerView) {
    }

    fun setListener(listener: AdCallback?) {
        this.listener = listener
    }

    open fun markClosed() {
        if (flags and CLOSED == CLOSED) return
        flags = flags or CLOSED
    }

    fun handleShown(agent: InterstitialAd) {
        // This runs at most once per content, because SHOWN stays set.
        if (flags and SHOWN == SHOWN) return

        flags = flags or SHOWN
        val impression = AdImpression(agent)
        val creative = impression.creativeIdentifier
        if (creative != null) {
            agent.log("Shown creative: $creative")
        } else {
            agent.log("Shown")
        }

        val events = AdEvents(listener)
        // When the agent waits for payments or the impression is already tracked, event 5 is sent
        // without logging. Otherwise the impression is logged first and event 7 is sent.
        if (agent.isWaitForPayments || flags and TRACKED == TRACKED) {
            events.send(5, impression)
        } else {
            logImpression(agent, impression)
            events.send(7, impression)
        }
    }

    fun logImpression(agent: InterstitialAd, impression: AdImpression) {
        flags = flags or TRACKED
        val price = Services.formatForPrice.format(impression.cpm)
        agent.log("Impression: $price")
        Services.trackImpression(impression, controller.adType.name)
    }

    fun trackEvent(action: String, agent: InterstitialAd) {
        // Nothing is sent when restricted, when the agent has no network, or when the controller
        // has no manager.
        if (Services.isRestricted()) return
        if (agent.network.isEmpty()) return
        val manager = controller.manager ?: return

        val waterfall = manager.config.waterfall ?: ""
        val analytics = Services.analytics
        val flags = analytics.flags
        // "LastPage" checks bit 4, banners bit 2 and anything else bit 1. The event is sent only
        // if analytics.flags contains that bit.
        val flag = when {
            agent.network == "LastPage" -> 4
            agent is BannerAd -> 2
            else -> 1
        }
        if (flags and flag != flag) return

        val bundle = Bundle()
        bundle.putString("", agent.adType.name)
        bundle.putString("action", action)
        bundle.putString("adapter", agent.networkInfo.identifier)
        if (action == "") {
            @Suppress("DEPRECATION")
            try {
                // The price is cpm times 1000, rounded. For example, cpm 1.25 is sent as 1250, and
                // priceAccuracy 2 always sends 0.
                if (agent.priceAccuracy == 2) {
                    bundle.putLong("price", 0L)
                } else {
                    bundle.putLong("price", Numbers.roundToLong(agent.cpm * 1000.0))
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e, "Analytics cpm failed: ", "", e)
            }
        }
        if (waterfall.isNotEmpty()) {
            bundle.putString("waterfall", waterfall)
        }
        analytics.sendEvent(AnalyticsEvents.EVENT_AD_SHOW_IMPRESSION, bundle)
    }

    companion object {
        const val SHOWN = 1
        const val TRACKED = 2
        const val CLOSED = 4
    }
}
