/*
 * Prints tag and message as one line at priority, under logTag or CAS.AI.
 */
package com.velvovik.internal.bidding

import android.util.Log

internal object BiddingLog {
    fun log(tag: String, message: String, priority: Int, logTag: String) {
        Log.println(priority, logTag.ifEmpty { "CAS.AI" }, tag + message)
    }
}
