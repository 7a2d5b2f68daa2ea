package com.velvovik.internal.content

import ads.AdCallback
import ads.AdImpression
import ads.RevenueListener

/**
 * Sends an impression to a listener: bit 4 as shown, bit 2 as revenue paid.
 */
internal class AdEvents(private val listener: AdCallback?) {
    fun send(event: Int, impression: AdImpression) {
        if (event and 4 == 4) listener?.onShown(impression)
        if (event and 2 == 2) (listener as? RevenueListener)?.onAdRevenuePaid(impression)
    }
}
