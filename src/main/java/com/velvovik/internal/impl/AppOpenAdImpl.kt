/*
 * Wraps one mediation app-open ad. The first load initializes a network adapter, and later loads
 * reuse the adapter's ad. When no ad exists yet, loadAd saves the context and listener and looks
 * up an adapter on the main thread. That adapter calls back into onMediationInitialized, which
 * resolves the ad unit id, creates the ad and posts its load with the saved listener. show checks
 * readiness before handing off to the adapter, and the adapter's events come back through the
 * listener methods to eventListener. loadListener is handed on once and then cleared, whether the
 * load goes ahead or fails.
 */
package com.velvovik.internal.impl

import ads.AdError
import ads.AdCallback
import ads.AdImpression
import ads.AdInstance
import ads.AdLoadListener
import com.velvovik.mediation.AppOpenAd
import ads.RevenueListener
import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.ConfigStorage
import com.velvovik.internal.AdErrors
import com.velvovik.internal.NamedComponent
import com.velvovik.internal.configCacheKey
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.consent.ConsentLog
import com.velvovik.internal.content.AdImpressionData
import com.velvovik.internal.services.Preferences
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAppOpenAd
import com.velvovik.mediation.MediationListener
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.sdk.base.MainThreadExecutor

internal class AppOpenAdImpl(override val managerId: String) : AppOpenAd(), MediationListener,
    RevenueListener, NamedComponent {

    override val name: String
        get() = "AppOpenAd"

    /**
     * Stays null until onMediationInitialized succeeds; once it is set, loadAd skips adapter
     * initialization entirely.
     */
    private var ad: MediationAppOpenAd? = null
    /**
     * Serves two roles: show refuses to run while it reports ready, and if it is an AdsManagerImpl
     * it supplies the config in onMediationInitialized.
     */
    var flowInstance: AdInstance? = null

    /**
     * Saved for onMediationInitialized, which clears it after reading so the context is not kept.
     */
    private var loadContext: Context? = null
    /**
     * Holds the pending listener only while adapter initialization is in progress.
     */
    private var loadListener: AdLoadListener? = null
    private var eventListener: AdCallback? = null
    var pauseOnBackground = false

    override fun isReady(): Boolean {
        return ad?.isReady() == true
    }

    override fun loadAd(context: Context, listener: AdLoadListener?) {
        loadContext = context
        val ad = ad
        // Fast path: the adapter ad already exists, so the listener goes straight to it and
        // nothing stays pending.
        if (ad != null) {
            if (Services.debugMode) BiddingLog.log("AppOpenAd", ": Begin load adapter ad", Log.DEBUG, "")
            ad.load(context, false, listener)
            this.loadListener = null
        } else {
            this.loadListener = listener
            MainThreadExecutor.execute {
                // When bit 1 of Services.initFlags is clear, a context service is built from the
                // caller's context, so that contextService can be read on the following line.
                if ((Services.initFlags and 1) != 1) {
                    Services.attachContext(Services.createContextService(context))
                }

                Preferences.putFlag(Preferences.getPreferences(Services.contextService.getContext()), 64)

                val adapter = Services.networks.findAdapter("")
                if (adapter != null) {
                    // The adapter reports back through onMediationInitialized, which continues the
                    // load.
                    adapter.initialize(this)
                } else {
                    Log.println(Log.WARN, "", "AppOpenAd: Google Ads adapter not integrated")
                    dispatchLoadFailure(AdError(6))
                }
            }
        }
    }

    override fun setAdListener(listener: AdCallback?) {
        eventListener = listener
    }

    override fun show(activity: Activity) {
        val ad = ad
        // A missing or unready ad is reported with message 1001 through onShowFailed, which logs
        // it and forwards it to eventListener instead of throwing.
        if (ad == null || !ad.isReady()) {
            onShowFailed(AdErrors.errorMessage(1001))
            return
        }
        if (flowInstance?.isReady() == true) {
            onShowFailed(AdErrors.errorMessage(2002))
            return
        }
        if (Services.debugMode) BiddingLog.log("AppOpenAd", ": Begin show adapter ad", Log.DEBUG, "")
        ad.show(activity, this, pauseOnBackground)
    }

    /**
     * Takes the pending listener and clears it before posting, so a second call does nothing and
     * each pending load gets at most one failure.
     */
    fun dispatchLoadFailure(error: AdError) {
        val listener = loadListener
        if (listener != null) {
            loadListener = null
            MainThreadExecutor.post {
                listener.onAdFailedToLoad(error)
            }
        }
    }

    override fun onMediationInitialized(wrapper: NetworkAdapter) {
        // Falls back to the service context when loadAd saved none.
        val context = loadContext ?: Services.contextService.getContext()
        loadContext = null
        // Prefers flowInstance as the manager and otherwise uses the entry registered under
        // managerId.
        val manager = flowInstance as? AdsManagerImpl
            ?: Services.managers[managerId]?.get()
        // With managerId "demo" the id is "", so the check below ends the load with error 6.
        val adUnitId = if (managerId != "demo") {
            if (manager == null) {
                // With no live manager, the id comes from the cached config for this managerId, or
                // from the fallback store if that is absent.
                val configKey = configCacheKey(InvalidManager(managerId))
                (ConfigStorage.load(context, configKey)
                    ?: ConfigStorage.loadFallback(context, configKey))?.appOpenAdUnitId
            } else {
                manager.config.appOpenAdUnitId
            }
        } else ""
        // Accepts only a non-empty id that contains '/': "a/1" passes, "a1" fails.
        if (adUnitId.isNullOrEmpty() || !adUnitId.contains('/')) {
            Log.println(Log.WARN, "", "AppOpenAd: Invalid AdUnit ID $adUnitId")
            dispatchLoadFailure(AdError(6))
            return
        }
        if (!wrapper.isInitialized) {
            Log.println(Log.WARN, "", "AppOpenAd: Adapter initialization failed")
            dispatchLoadFailure(AdError(0))
            return
        }
        val appOpenAd = wrapper.initAppOpenAd(adUnitId, this) ?: run {
            Log.println(Log.WARN, "", "AppOpenAd: Adapter not supported required format")
            dispatchLoadFailure(AdError(0))
            return
        }
        if (Services.debugMode) {
            Log.println(Log.DEBUG, "", "AppOpenAd: Adapter initialized")
        }
        // Storing the ad sends every later loadAd call down the fast path.
        ad = appOpenAd

        // loadListener is read when the posted block runs and is then cleared, so it is handed to
        // the ad once.
        MainThreadExecutor.post {
            if (Services.debugMode) BiddingLog.log("AppOpenAd", ": Begin load adapter ad", Log.DEBUG, "")
            appOpenAd.load(context, false, loadListener)
            loadListener = null
        }
    }

    override fun onShowFailed(message: String) {
        ConsentLog.log("AppOpenAd", ": ", message, Log.ERROR, "")
        eventListener?.onShowFailed(message)
    }

    override fun onAdRevenuePaid(ad: AdImpression) {
        // Divides by 1000, so a cpm of 2.5 is reported as 0.0025.
        val cpm = ad.cpm / 1000.0
        val printImpression = AdImpressionData(
            ad.adType, ad.network, ad.identifier,
            ad.creativeIdentifier, ad.priceAccuracy, cpm
        )
        Services.trackImpression(
            printImpression,
            "AppOpen"
        )
        (eventListener as? RevenueListener)?.onAdRevenuePaid(printImpression)
    }

    override fun onShown(ad: AdImpression) {
        eventListener?.onShown(ad)
    }

    override fun onClicked() {
        eventListener?.onClicked()
    }

    override fun onComplete() {
        // Uses RevenueListener's default implementation and does not notify eventListener.
        super<RevenueListener>.onComplete()
    }

    override fun onClosed() {
        eventListener?.onClosed()
    }

}
