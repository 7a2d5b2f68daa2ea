/*
 * Holds at most one pending BidRequest. request replaces the current one, sets the unit's status
 * to 2, schedules the timeout and only then asks the unit for its bid. cancel marks the request
 * canceled and stops the timer.
 */
package com.velvovik.internal.bidding

import ads.AdSize
import android.content.Context
import com.velvovik.internal.services.Services
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.MainThreadExecutor
import com.velvovik.sdk.base.ScheduledTask

/**
 * Asks one unit at a time for its bid, timed out after [Services.loadTimeout].
 */
internal class SdkExecutor(private val context: Context, private val adSize: AdSize?) {

    private var request: BidRequest? = null
    private var timeout: ScheduledTask? = null

    val isActive: Boolean
        get() = request != null

    fun isCurrent(unit: BiddingUnit) = request?.unit == unit

    fun request(unit: BiddingUnit, floor: Double) {
        val request = BidRequest(unit, floor, context, adSize)
        this.request = request
        unit.statusCode = 2
        // The identity check keeps this timer from failing a request that a later call has since
        // replaced.
        timeout = MainThreadExecutor.scheduler.schedule(Services.loadTimeout) {
            if (this.request == request) request.onFailure("Timeout", 1004)
        }
        unit.onBidRequest(request)
    }

    fun cancel() {
        request?.isCanceled = true
        request = null
        timeout?.cancel()
        timeout = null
    }
}
