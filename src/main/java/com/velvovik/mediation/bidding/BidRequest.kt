package com.velvovik.mediation.bidding

import ads.AdSize
import android.content.Context

/**
 * One bid asked of a unit: it answers [onSuccess] with its price, at least [floor], or
 * [onFailure], after which it is not asked again until the next round.
 */
class BidRequest(
    val unit: BiddingUnit,
    val floor: Double,
    val context: Context,
    val adSize: AdSize?
) {
    @Volatile
    internal var isCanceled = false

    private companion object {
        /** A unit without a bid is not asked again in this round. */
        const val PENALTY = 360000
    }

    fun onSuccess(cpm: Double) {
        if (!isCanceled) unit.onBid(cpm)
    }

    fun onFailure(message: String, code: Int) {
        if (!isCanceled) unit.onRequestFailed(message, code, PENALTY)
    }
}
