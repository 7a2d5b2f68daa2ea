package com.velvovik.internal.bidding

import com.velvovik.mediation.bidding.BiddingUnit

/**
 * The result of a bidding round at its clearing [price]: a win notice to the winner, whose ad
 * is then loaded, or loss notices with [code] to the others.
 */
internal class BidNotice(
    private val manager: BiddingManager,
    private val winner: BiddingUnit?,
    private val code: Int,
    private val price: Double,
    private val network: String
) {
    fun sendWin(unit: BiddingUnit) {
        unit.onWin(price, network)
        manager.loadWinner(unit)
    }

    fun sendLoss(units: Array<BiddingUnit>) {
        for (unit in units) {
            if (unit != winner && unit.isBidReceived()) unit.onLoss(code, price, network)
        }
    }
}
