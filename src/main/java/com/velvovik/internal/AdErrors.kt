package com.velvovik.internal

import ads.AdSize
import ads.AdType
import ads.Settings
import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.velvovik.internal.services.Services
import com.velvovik.mediation.InterstitialAd

/**
 * Error codes, their messages and small helpers shared by the library.
 */
internal object AdErrors {

    /**
     * Unit status codes and the error codes they report: 30 no fill, 31 internal, 32 no
     * connection, 33 configuration, 40 time-out.
     */
    private val statusErrors = intArrayOf(30, 1001, 31, 0, 32, 2, 33, 6, 40, 1004)

    fun errorMessage(code: Int): String = when (code) {
        0 -> "Internal error"
        2 -> "No internet connection"
        6 -> "Invalid configuration"
        1001 -> "No Fill"
        1002 -> "Ad type is disabled or the manager is not initialized"
        1004 -> "Timeout"
        2001 -> "Interval between impressions has not yet passed"
        2002 -> "Another fullscreen ad is already shown"
        else -> "Error $code"
    }

    fun toErrorCode(status: Int): Int {
        for (i in statusErrors.indices step 2) {
            if (statusErrors[i] == status) return statusErrors[i + 1]
        }
        return 0
    }

    fun toStatusCode(error: Int): Int {
        for (i in statusErrors.indices step 2) {
            if (statusErrors[i + 1] == error) return statusErrors[i]
        }
        return 31
    }

    fun findClass(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: Throwable) {
        null
    }

    fun destroyUnit(agent: InterstitialAd) {
        try {
            agent.destroy()
        } catch (e: Throwable) {
            agent.warning("Destroy: $e")
        }
    }

    fun removeFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    fun toAdTypeMask(size: AdSize): Int = AdType.Banner.mask

    /**
     * Interval in ms between automatic load retries: the banner refresh interval, at least 10 s.
     */
    fun getRetryInterval(settings: Settings): Int = maxOf(10, settings.getBannerRefreshInterval()) * 1000

    fun logDetails(info: String) {
        if (Services.debugMode) Log.d("CAS.AI", info)
    }

    fun getActivityInfo(activity: Activity, flags: Int): ActivityInfo =
        activity.packageManager.getActivityInfo(activity.componentName, flags)
}

/**
 * The bit a banner size adds to the stored set of used sizes: 1 fixed, 2 adaptive, 4 smart.
 */
internal fun AdSize.adaptive(): Int = 1 shl mode
