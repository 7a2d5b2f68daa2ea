package com.velvovik

import ads.AdSize
import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.velvovik.mediation.InterstitialAd
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit

/**
 * A network that misbehaves, registered in the test resources' META-INF/services. By its unit's
 * settings a unit bids the price "bid", or with "silent" never answers; its ads fail to load.
 */
class MisbehavingNetwork : NetworkAdapter("Misbehaving") {

    override fun initMain() = onInitialized()

    override fun getVersionAndVerify() = "1"

    override fun getRequiredVersion() = "1"

    override fun initInterstitial(info: MediationInfo): InterstitialAd = ad()

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? =
        if (!info.remoteSettings().has("bid")) null else object : BiddingUnit(type, info, info.identifier) {
            override fun onBidRequest(request: BidRequest) = answer { request.onSuccess(networkInfo.remoteSettings().getDouble("bid")) }
            override fun createAgent() = ad()
        }

    private fun ad() = object : InterstitialAd() {
        override fun requestAd() = answer { onRequestFailed("No fill", 1001, 0) }
        override fun showAd(activity: Activity) {}
    }

    /** Answers after a moment, unless the unit is "silent". */
    private fun MediationUnit.answer(action: () -> Unit) {
        if (!networkInfo.remoteSettings().optBoolean("silent")) Handler(Looper.getMainLooper()).postDelayed(action, 100)
    }
}
