// Stand-in for an ad network adapter. Ad networks are not rebuilt here: this one plain network,
// registered under the blank name the library's app-open lookup uses, loads its agents at once
// with the "cpm" of their unit's settings (failing when "fail" is true), bids when "bid" is true,
// shows a plain view in banners and a plain dialog in fullscreen, serves an app-open ad and keeps
// the privacy it is told of.
package com.velvovik.stubs

import ads.AdImpression
import ads.AdLoadListener
import ads.AdManager
import ads.AdSize
import ads.AdType
import ads.RevenueListener
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.velvovik.mediation.BannerAd
import com.velvovik.mediation.InterstitialAd
import com.velvovik.mediation.MediationAppOpenAd
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.mediation.PrivacySettings
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit

class StandInNetworkAdapter : NetworkAdapter("") {

    override fun initMain() {
        onInitialized()
    }

    override fun getVersionAndVerify(): String = VERSION

    override fun getRequiredVersion(): String = VERSION

    override fun getAdapterVersion(): String = VERSION

    override fun isWaterfallAllowedWithBidding(): Boolean = true

    override fun initBanner(info: MediationInfo, size: AdSize): BannerAd = Banner(getContextService().getContext())

    override fun initInterstitial(info: MediationInfo): InterstitialAd = Fullscreen(false)

    override fun initRewarded(info: MediationInfo): InterstitialAd = Fullscreen(true)

    /** Units whose settings say "bid" bid; the private-deal copy (flag 8) is not offered. */
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? =
        if (info.remoteSettings().optBoolean("bid") && (type and 8) == 0) Bidder(type, info) else null

    override fun initAppOpenAd(settings: String, manager: AdManager): MediationAppOpenAd = AppOpen(settings)

    /** The wins and losses told to this network's bidders, as "win 1.100 net" or "loss 102 1.500 net". */
    val notices = ArrayList<String>()

    /** The privacy statuses this network was told of, as "gdpr ccpa audience". */
    val privacyChanges = ArrayList<String>()

    override fun onUserPrivacyChanged(privacy: PrivacySettings) {
        privacyChanges.add("${privacy.gdprStatus} ${privacy.ccpaStatus} ${privacy.taggedAudience}")
    }

    private inner class Bidder(type: Int, info: MediationInfo) : BiddingUnit(type, info, info.identifier) {

        override fun onBidRequest(request: BidRequest) {
            main.post {
                val price = networkInfo.remoteSettings().optDouble("cpm", 0.0)
                if (networkInfo.remoteSettings().optBoolean("fail") || price < request.floor) {
                    request.onFailure("No bid", 1001)
                } else {
                    request.onSuccess(price)
                }
            }
        }

        override fun createAgent(): InterstitialAd = when (type and 7) {
            AdType.Banner.mask -> Banner(getContextService().getContext())
            AdType.Rewarded.mask -> Fullscreen(true)
            else -> Fullscreen(false)
        }

        override fun onWin(clearingPrice: Double, network: String) {
            notices.add("win %.3f %s".format(clearingPrice, network).trim())
        }

        override fun onLoss(code: Int, price: Double, network: String) {
            super.onLoss(code, price, network)
            notices.add("loss $code %.3f %s".format(price, network).trim())
        }
    }

    /** Loads after a post, with the price of its unit's settings. */
    private fun InterstitialAd.load() {
        main.post {
            val settings = networkInfo.remoteSettings()
            if (settings.optBoolean("fail")) {
                onRequestFailed("No fill", 1001, PENALTY)
            } else {
                cpm = settings.optDouble("cpm", cpm)
                onRequestSuccess()
            }
        }
    }

    private inner class Fullscreen(private val rewarded: Boolean) : InterstitialAd() {

        override fun requestAd() = load()

        /** A dialog: "Visit" clicks, closing it completes (rewarded) and closes. */
        override fun showAd(activity: Activity) {
            AlertDialog.Builder(activity)
                .setMessage("Stand-in ad " + networkInfo.identifier)
                .setPositiveButton("Visit") { _, _ -> onAdClicked() }
                .setNegativeButton("Close", null)
                .setOnDismissListener {
                    if (rewarded) onAdCompleted()
                    onAdClosed()
                }
                .show()
            onAdShown()
        }
    }

    private inner class Banner(context: Context) : BannerAd() {

        override val view: View = TextView(context).also {
            it.setOnClickListener { onAdClicked() }
        }

        override fun requestAd() {
            (view as TextView).text = "Stand-in ad " + networkInfo.identifier
            load()
        }
    }

    private inner class AppOpen(private val unitId: String) : MediationAppOpenAd() {

        private var loaded = false

        override fun isReady(): Boolean = loaded

        override fun load(context: Context, autoReload: Boolean, listener: AdLoadListener?) {
            main.post {
                loaded = true
                listener?.onAdLoaded()
            }
        }

        override fun show(activity: Activity, listener: RevenueListener, pauseOnBackground: Boolean) {
            loaded = false
            val impression = object : AdImpression {
                override val adType = AdType.Interstitial
                override val network = net
                override val identifier = unitId
                override val creativeIdentifier: String? = null
                override val priceAccuracy = 0
                override val cpm = 0.0
            }
            AlertDialog.Builder(activity)
                .setMessage("Stand-in app-open ad")
                .setPositiveButton("Visit") { _, _ -> listener.onClicked() }
                .setOnDismissListener { listener.onClosed() }
                .show()
            listener.onShown(impression)
            listener.onAdRevenuePaid(impression)
        }
    }

    private companion object {
        const val VERSION = "1.0.0"
        const val PENALTY = 30000
        val main = Handler(Looper.getMainLooper())
    }
}
