/*
 * Demonstrates the library from one activity: onCreate builds the manager and the banner, and each
 * other public method triggers one ad format or the consent flow and prints the callbacks it gets.
 * onCreate must run first, because showInterstitial and showRewarded read the lateinit manager.
 * loadAppOpenAd must come before showAppOpenAd, which shows the ad that the load prepared.
 */
package com.velvovik.example

import ads.AdCallback
import ads.AdError
import ads.AdImpression
import ads.AdLoadListener
import ads.AdViewListener
import ads.MediationManager
import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import cas.CASBannerView
import cas.DebugSettings
import com.velvovik.mediation.AppOpenAd
import flow.ConsentFlow

/**
 * An app's part: builds a manager in demo mode, places a banner, shows the fullscreen ads and an
 * app-open ad, starts the consent flow, and prints what the library reports.
 */
class ExampleActivity : Activity() {

    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var manager: MediationManager
    /**
     * Created when the activity is constructed, before onCreate, with the same id the manager
     * later gets.
     */
    val appOpenAd: AppOpenAd = AppOpenAd.create(MANAGER_ID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener prints "ok" when the message is null, which InitialConfiguration uses to
        // mean success.
        manager = DebugSettings.buildManager()
            .withCasId(MANAGER_ID)
            .withDemoMode(true)
            .withListener { println("Init: " + (it.message ?: "ok") + ", test mode " + it.manager.isTestMode()) }
            .build(this)
        val banner = CASBannerView(this, manager)
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) = println("Banner loaded")
            override fun onAdViewPresented(view: CASBannerView, info: AdImpression) =
                println("Banner presented: ${info.network.ifEmpty { "stand-in" }} ${info.identifier} at ${info.cpm}")
        }
        // The banner is the only child of a LinearLayout that becomes the whole content view.
        setContentView(LinearLayout(this).also { it.addView(banner) })
    }

    /**
     * Builds a new callback for each show and labels every printed event with format, so all three
     * fullscreen formats share one implementation.
     */
    private fun callback(format: String) = object : AdCallback {
        override fun onShown(ad: AdImpression) = println("$format shown: ${ad.identifier} at ${ad.cpm}")
        override fun onShowFailed(message: String) = println("$format failed: $message")
        override fun onComplete() = println("$format complete")
        override fun onClosed() = println("$format closed")
    }

    fun showInterstitial() = manager.showInterstitial(this, callback("Interstitial"))

    fun showRewarded() = manager.showRewardedVideo(this, callback("Rewarded"))

    fun loadAppOpenAd() {
        appOpenAd.setAdListener(callback("App-open"))
        appOpenAd.loadAd(this, object : AdLoadListener {
            override fun onAdLoaded() = println("App-open loaded")
            override fun onAdFailedToLoad(error: AdError) = println("App-open failed to load: $error")
        })
    }

    fun showAppOpenAd() = appOpenAd.show(this)

    fun askConsent() {
        val flow = ConsentFlow(false)
        flow.activity = this
        flow.maxRetries = 1 // debug geography: EEA
        flow.visible = true // force the form for testing
        flow.dismissListener = ConsentFlow.DismissListener { println("Consent flow dismissed with status $it") }
        flow.show()
    }

    companion object {
        const val MANAGER_ID = "example"
    }
}
