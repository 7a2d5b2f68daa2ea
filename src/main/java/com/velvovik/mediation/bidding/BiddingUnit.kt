package com.velvovik.mediation.bidding

import com.velvovik.internal.AdErrors
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.internal.mediation.WaterfallContext
import com.velvovik.mediation.InterstitialAd
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit

/**
 * A network unit that bids. The adapter answers [onBidRequest] through the [BidRequest], and
 * creates the agent of a won bid in [createAgent].
 */
abstract class BiddingUnit(
    val type: Int,
    info: MediationInfo,
    val placementId: String
) : MediationUnit(info, 0.0), WaterfallContext {

    private var loadedAgent: InterstitialAd? = null
    private var bidReceived = false

    abstract fun onBidRequest(request: BidRequest)

    abstract fun createAgent(): InterstitialAd

    /** The win notice was settled by the network itself. */
    open fun skipWinNotice(): Boolean = false

    /** Win notice with the price the bid is cleared at and the best other bidder. */
    open fun onWin(clearingPrice: Double, network: String) {
    }

    /** Loss notice: 102 lost to another bid, 103 lost to the waterfall, at [price] of [network]. */
    open fun onLoss(code: Int, price: Double, network: String) {
        bidReceived = false
    }

    fun bidderName(): String = placementId

    fun isBidReceived(): Boolean = bidReceived && statusCode == 0

    open fun isAdCached(): Boolean = isBidReceived()

    /** Bids are walked from the highest price down. */
    fun sortPrice(): Double = if (bidReceived) cpm else 0.0

    fun agent(): InterstitialAd? = loadedAgent

    fun bindAgent(agent: InterstitialAd?, listener: WaterfallContext?) {
        loadedAgent = agent
        val host = manager
        if (agent != null && host != null) {
            agent.initManager(host, cpm, networkInfo)
            agent.setLoadListener(listener)
        }
    }

    /** The ad was taken to be shown: the bid is spent. */
    fun onAgentTaken() {
        bidReceived = false
    }

    fun disposeAd() {
        loadedAgent?.let { AdErrors.destroyUnit(it) }
        loadedAgent = null
        bidReceived = false
    }

    internal fun onBid(price: Double) {
        cpm = price
        bidReceived = true
        setErrorDelay("", 0, 0)
        log("Bid $price")
        finishRequest()
    }

    override fun onRequestFailed(message: String?, code: Int, delay: Int) {
        val noBid = statusCode == 2
        bidReceived = false
        cpm = 0.0
        super.onRequestFailed(message, code, delay)
        if (noBid) statusCode = 41
        finishRequest()
    }

    override fun onRequestTimeout() {
        bidReceived = false
        cpm = 0.0
        super.onRequestTimeout()
        finishRequest()
    }

    private fun finishRequest() {
        (manager as? BiddingManager)?.cancelUnit(this)
    }

    override fun onAdLoaded(agent: InterstitialAd) {
        log("Late content loaded")
    }

    override fun onAdFailedToLoad(agent: InterstitialAd) {
        if (agent == loadedAgent) loadedAgent = null
    }
}
