package com.velvovik.mediation

import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.mediation.WaterfallHost
import com.velvovik.internal.services.Services

/**
 * A place in a waterfall or bidding list: its network unit, price, last error and status. Status
 * 0 is ready, 1 waits for its agent, 2 is loading, 30 to 39 failed, 40 timed out, 41 waits out a
 * penalty.
 */
open class MediationUnit(
    @JvmField var networkInfo: MediationInfo,
    @JvmField var cpm: Double
) {
    @JvmField
    var error = ""

    @JvmField
    var statusCode = 0

    @JvmField
    var manager: WaterfallHost? = null

    private var penaltyUntil = 0L

    val network: String
        get() = networkInfo.networkName()

    fun isRequestAllowed(): Boolean = SystemClock.elapsedRealtime() >= penaltyUntil

    fun setErrorDelay(error: String, status: Int, delay: Int) {
        this.error = error
        statusCode = status
        penaltyUntil = if (delay > 0) SystemClock.elapsedRealtime() + delay else 0L
    }

    open fun onRequestFailed(message: String?, code: Int, delay: Int) {
        setErrorDelay(message ?: "", AdErrors.toStatusCode(code), delay)
        log("Failed: $error")
    }

    open fun onRequestTimeout() {
        setErrorDelay("Timeout", 40, Services.loadTimeout)
        log("Timeout")
    }

    fun log(message: String, verbose: Boolean = false) {
        if (Services.debugMode) {
            Log.println(if (verbose) Log.VERBOSE else Log.DEBUG, "CAS.AI", prefix() + message)
        }
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", prefix() + message)
    }

    private fun prefix() = (manager?.logTag() ?: network) + " [" + networkInfo.identifier + "] "
}
