/*
 * A bidding unit that stands in for another mediation layer: it only logs bid requests, never
 * reports a cached ad, and throws whenever an agent is requested.
 */
package com.velvovik.internal.bidding

import com.velvovik.mediation.InterstitialAd
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit

class CrossMediationUnit(
    id: Int,
    data: MediationInfo,
    mediation: String
) :
    BiddingUnit(id, data, mediation) {

    /**
     * Three short placement ids map to display names; any other id is used as is.
     */
    val mediationName: String = when (placementId) {
        "admob" -> "AdMob"
        "max" -> "AppLovin"
        "is" -> "IronSource"
        else -> placementId
    }

    override fun onBidRequest(request: BidRequest) {
        log("Cross mediation: $placementId")
    }

    override fun isAdCached(): Boolean {
        return false
    }

    override fun createAgent(): InterstitialAd {
        throw NotImplementedError()
    }
}
