/*
 * Helpers around the current interstitial show request: one computes the refresh delay, the other
 * restarts a request whose launcher activity was relaunched from the background. Both read and
 * write static state on AdShowRequest (current, lastShown, restartTask). restartOnLaunch always
 * clears the pending task before it may schedule a new one, and restartAd checks that its request
 * is still current.
 */
package com.velvovik.internal.content

import cas.DebugSettings
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.services.Services
import com.velvovik.mediation.InterstitialAd
import com.velvovik.sdk.base.MainThreadExecutor
import kotlin.math.max

internal object AdLifecycleUtils {

    internal val currentAgent: InterstitialAd?
        get() = AdShowRequest.current?.agent


    /**
     * Takes the larger of the service minimum and the time left in the debug interval since the
     * last show. For example, with a 30 s override and lastShown 10 s ago, value is 20000 ms, so
     * the delay is at least 20000.
     */
    internal fun getRefreshDelay(): Int {
        var delay = Services.minRefreshDelay()
        val secondsOverride = DebugSettings.settings.getInterstitialInterval()
        if (secondsOverride > 0) {
            val value = AdShowRequest.lastShown.get() +
                    secondsOverride * 1000L -
                    System.currentTimeMillis()
            if (value > 0L) {
                delay = max(delay, value.toInt())
            }
        }
        return delay
    }

    @Throws(PackageManager.NameNotFoundException::class)
    internal fun restartOnLaunch(activity: Activity) {
        // The earlier pending restart is cancelled even when the checks below return early.
        AdShowRequest.restartTask?.cancel()
        AdShowRequest.restartTask = null

        val currentAd = AdShowRequest.current ?: return
        if (!Services.isInBackground()) return
        // Only launches carrying the launcher category count, and only for a singleTask activity.
        // Otherwise no restart is scheduled.
        if (activity.intent?.categories?.contains(Intent.CATEGORY_LAUNCHER) != true) return

        if (AdErrors.getActivityInfo(activity, 0).launchMode
            != ActivityInfo.LAUNCH_SINGLE_TASK
        ) {
            return
        }

        // Waits 2000 ms and captures the request that was current at scheduling time.
        AdShowRequest.restartTask = MainThreadExecutor.scheduler.schedule(2000) {
            restartAd(currentAd)
        }
    }

    fun restartAd(ad: AdShowRequest) {
        // A task that outlived its request does nothing.
        if (ad != AdShowRequest.current) return
        AdShowRequest.restartTask = null
        BiddingLog.log(ad.controller.logTag(), ": Restart launcher activity so impression failed", Log.ERROR, "")
        // The agent is read before reset so it can be passed to restart afterward.
        val agent = ad.agent
        ad.reset()
        ad.start(0, null)
        ad.restart(agent)
    }
}
