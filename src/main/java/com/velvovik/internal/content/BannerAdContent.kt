/*
 * Manages a banner agent and the BannerView it is shown in. It moves the agent's view into the
 * container, runs a refresh loop through the scheduler, and hands impression and click callbacks
 * to the container's listener. refreshActive guards the loop so it is scheduled at most once while
 * active. Each run() counts a tick, and once the container's refresh interval is reached it stops
 * the loop and asks the container for the next ad. detachContainer pauses and hides the view, and
 * attachContainer detaches and then posts destruction of the agent.
 */
package com.velvovik.internal.content

import ads.RevenueListener
import ads.AdImpression
import ads.AdType
import cas.CASBannerView
import android.os.Handler
import android.util.Log
import android.view.View
import com.velvovik.internal.AdErrors
import com.velvovik.internal.ErrorReporter
import com.velvovik.internal.WeakRunnableRef
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.impl.BannerView
import com.velvovik.internal.mediation.AdController
import com.velvovik.internal.mediation.WaterfallContext
import com.velvovik.internal.services.Services
import com.velvovik.mediation.BannerAd
import com.velvovik.mediation.InterstitialAd
import com.velvovik.sdk.base.MainThreadExecutor
import com.velvovik.sdk.base.ScheduledTask
import com.velvovik.sdk.nativead.NativeAdView
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerAdContent(
    val agent: BannerAd,
    controller: AdController
) : BaseAdContent(controller, null), RevenueListener, ScheduledTask, WaterfallContext {

    /**
     * Holds the container weakly. A lost container is detected in run(), which then stops the loop
     * and destroys the agent.
     */
    val containerRef = WeakRunnableRef<BannerView>(null)
    private var refreshHandler: Handler? = null
    /**
     * Guards the loop state: getAndSet lets only the caller that flips it schedule or stop the
     * loop.
     */
    private val refreshActive = AtomicBoolean(false)
    /**
     * Counts run() calls that got past the background, disabled and paused checks. It is reset to
     * 0 only when run() triggers requestNextAd.
     */
    @Volatile private var refreshTicks = 0

    init {
        agent.setContentListener(this)
        agent.setLoadListener(this)
        setListener(this)
    }

    /**
     * Unlike the base version, this does not record CLOSED in flags. It only tells the agent the
     * impression is complete.
     */
    override fun markClosed() {
        try {
            agent.impressionComplete()
        } catch (e: Throwable) {
            agent.warning("Impression complete: $e")
        }
    }

    override fun setHandler(handler: Handler?) {
        refreshHandler = handler
    }

    override fun cancel() {
        // Callbacks are removed only if the loop was active, so repeated cancels are no-ops.
        if (refreshActive.getAndSet(false)) {
            agent.log("Refresh loop canceled", true)
            refreshHandler?.removeCallbacks(this)
            refreshHandler = null
        }
    }

    override fun onAdLoaded(agent: InterstitialAd) {
        if (this.agent != agent) return

        // A refreshable agent reloads itself, so its loads are only logged. A non-refreshable
        // agent's new ad is pushed into the container again.
        if (this.agent.refreshable) {
            agent.log("The ad was refreshed outside of AdKit control")
            return
        }

        agent.log("The ad refresh interval has been reset", true)
        try {
            containerRef.ref?.get()?.loadFromAgent(agent, controller)
        } catch (e: Throwable) {
            ErrorReporter.report(e, "Banner refresh: ", "", e)
        }
    }

    override val isActive: Boolean
        get() = refreshActive.get()

    override fun onAdFailedToLoad(agent: InterstitialAd) {
        if (this.agent != agent) return
        agent.log("The ad has ended, the next ad is loading")
        // The load listener is removed before the container destroys the ad with code 1001, so
        // later load events no longer reach this content.
        agent.setLoadListener(null)
        containerRef.ref?.get()?.destroyCurrentAd(1001, true)
    }

    fun resumeRefresh(container: BannerView) {
        try {
            val view = agent.view ?: throw NullPointerException("Ad View is Null")
            // If the view already sits in this container, only the loop is restarted.
            if (view.parent == container) {
                if (!refreshActive.getAndSet(true)) {
                    agent.log("Refresh loop resumed", true)
                    MainThreadExecutor.scheduler.schedule(1000, this)
                }
                return
            }

            // The view is removed from any previous parent and the container is emptied before
            // adding it, because a view can have only one parent.
            AdErrors.removeFromParent(view)
            try {
                container.removeAllViews()
            } catch (e: Throwable) {
                agent.warning("Remove all child: $e")
            }
            // A native ad held back as pending is bound now and the pending slot cleared.
            if (view is NativeAdView) {
                view.pendingAd?.get()?.let { pendingAd ->
                    view.setNativeAd(pendingAd)
                    view.pendingAd = null
                }
            }
            view.visibility = View.VISIBLE
            container.addView(view)

            // Creation, handleShown and trackEvent happen only the first time the ad is shown.
            // Later calls just resume the agent.
            if (flags and SHOWN == SHOWN) {
                agent.resume()
                agent.log("Shown ads")
            } else {
                agent.create()
                agent.resume()
                handleShown(agent)
                trackEvent("", agent)
            }

            if (!refreshActive.getAndSet(true)) {
                agent.log("Refresh loop resumed", true)
                MainThreadExecutor.scheduler.schedule(1000, this)
            }
        } catch (i: IllegalStateException) {
            // IllegalStateException is reported as a request failure with codes 1001 and 1000. Any
            // other error is handled on the main thread through handleLoadError.
            agent.onRequestFailed(i.message, 1001, 1000)
        } catch (e: Throwable) {
            MainThreadExecutor.scheduler.post {
                handleLoadError(e)
            }
        }
    }

    override fun bindView(view: BannerView) {
        attachContainer(view)
    }

    /**
     * Detaches, clears the container reference, then posts destroyAgent so the agent is destroyed
     * after the current main-thread work.
     */
    fun attachContainer(container: BannerView) {
        detachContainer(container)
        containerRef.ref = null
        MainThreadExecutor.scheduler.post(::destroyAgent)
    }

    fun detachContainer(container: BannerView) {
        cancel()
        val view = agent.view
        // Pause runs only while the view is not GONE, so hiding twice pauses once.
        if (view != null && view.visibility != View.GONE) {
            try {
                agent.log("Hidden ads", true)
                agent.pause()
            } catch (e: Throwable) {
                agent.warning("Exception on pause: $e")
            }
            view.visibility = View.GONE
        }

        try {
            container.removeAllViewsInLayout()
        } catch (e: Throwable) {
            agent.warning("Remove all child: $e")
        }

        // Ads with sizeId 2 load their next ad here, when hidden, if the tick count has reached
        // the refresh interval. Other sizes are refreshed in run().
        if (agent.sizeId == 2
            && agent.refreshable
            && !container.inLoadedState
            && container.getRefreshInterval() > 0
            && container.getRefreshInterval() <= refreshTicks
        ) {
            if (Services.debugMode) {
                BiddingLog.log("BannerView${container.getSize()}", ": Try load new ad on hidden", Log.VERBOSE, "")
            }
            container.requestNextAd()
        }
    }

    override fun onAdRevenuePaid(ad: AdImpression) {
        containerRef.ref?.get()?.let { container ->
            container.adListener?.onAdViewPresented(container as CASBannerView, ad)
        }
    }

    override fun onClicked() {
        containerRef.ref?.get()?.let { container ->
            container.adListener?.onAdViewClicked(container as CASBannerView)
        }
    }

    override fun run() {
        val container = containerRef.ref?.get()
        if (container == null) {
            // getAndSet makes sure the agent is destroyed only once when the container is gone.
            if (refreshActive.getAndSet(false)) {
                agent.log("Ad banner container lost")
                destroyAgent()
            }
            return
        }
        // While the app is in the background no tick is counted, so the refresh interval pauses.
        if (Services.isInBackground()) return

        if (container.manager?.isEnabled(AdType.Banner) == false) {
            agent.log("Refresh ad job canceled: Banner manager is disabled")
            container.destroyCurrentAd(1002, true)
            refreshActive.set(false)
            return
        }

        if (agent.refreshPaused.get()) return

        // For example, with a refresh interval of 30, the 30th counted tick stops the loop, resets
        // the count and requests the next ad.
        refreshTicks++
        if (agent.sizeId != 2
            && agent.refreshable
            && !container.inLoadedState
            && container.getRefreshInterval() > 0
            && container.getRefreshInterval() <= refreshTicks
        ) {
            refreshActive.set(false)
            refreshTicks = 0
            container.requestNextAd()
        }
    }

    private fun handleLoadError(e: Throwable) {
        // The controller learns of the failure first, then the container destroys the current ad.
        controller.onUnitFailed(agent, e)
        onAdFailedToLoad(agent)
    }

    private fun destroyAgent() {
        AdErrors.destroyUnit(agent)
    }
}
