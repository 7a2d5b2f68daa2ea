package com.velvovik.mediation.bidding

import ads.AdSize
import android.content.Context

/**
 * One bid asked of a unit: it answers [onSuccess] with its price, at least [floor], or
 * [onFailure].
 */
class BidRequest(
    val unit: BiddingUnit,
    val floor: Double,
    val context: Context,
    val adSize: AdSize?
) {
    @Volatile
    internal var isCanceled = false

    fun onSuccess(cpm: Double) {
        if (!isCanceled) unit.onBid(cpm)
    }

    fun onFailure(message: String, code: Int) {
        if (!isCanceled) unit.onRequestFailed(message, code, 0)
    }
}
