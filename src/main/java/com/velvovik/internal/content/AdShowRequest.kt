/*
 * show picks an agent in this order: the controller's ready agent, then a ready interstitial for a
 * rewarded show when fallback is allowed, then the manager's last page ad; if there is none, it
 * reports No Fill. The companion's current holds the one request being shown, so any other show
 * fails with error 2002 until reset clears it. restart sets an InterstitialContent as the agent's
 * listener before showing. finish resets, returns the group to state 0 unless it is 4, and retries
 * loading.
 */
package com.velvovik.internal.content

import ads.AdCallback
import android.app.Activity
import cas.DebugSettings
import com.velvovik.internal.AdErrors
import com.velvovik.internal.lastpagead.LastPageAd
import com.velvovik.internal.mediation.AdController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.InterstitialAd
import com.velvovik.sdk.base.ScheduledTask
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * A request to show a fullscreen ad of [controller]: the ready agent, or the manager's last page
 * ad, is shown on the activity. Only one shows at a time.
 */
internal class AdShowRequest(val controller: AdController, val callback: AdCallback?) {

    var flags = 0
    var agent: InterstitialAd? = null
        private set
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Starts as the controller and switches to the interstitial group when that group supplies the
     * agent, so finish reloads the group that was actually used.
     */
    private var group = controller

    fun show(activity: Activity) {
        if (current != null) {
            callback?.onShowFailed(AdErrors.errorMessage(2002))
            return
        }
        val agent = takeAgent()
        if (agent == null) {
            callback?.onShowFailed(AdErrors.errorMessage(1001))
            return
        }
        // start sets current before restart shows the ad, so a show that arrives in between is
        // refused.
        start(flags, activity)
        restart(agent)
    }

    private fun takeAgent(): InterstitialAd? {
        controller.takeReadyAgent()?.let { return it }
        val manager = controller.manager ?: return null
        if (controller == manager.rewardedGroup && DebugSettings.settings.isInterstitialFallbackAllowed()) {
            manager.interstitialGroup.takeReadyAgent()?.let { group = manager.interstitialGroup; return it }
        }
        return manager.lastPageAd?.let { LastPageAd(it, controller) }
    }

    fun start(flags: Int, activity: Activity?) {
        this.flags = flags
        activityRef = activity?.let { WeakReference(it) }
        current = this
    }

    /**
     * Shows [agent] on the request's activity, or the current one.
     */
    fun restart(agent: InterstitialAd?) {
        // With no agent to show, the request ends at once and its group reloads.
        if (agent == null) return finish()
        this.agent = agent
        val content = InterstitialContent(this, agent)
        agent.setContentListener(content)
        // When the weak reference has been cleared, the context service's current activity is used
        // instead; if neither exists, the show fails with Internal error.
        val activity = activityRef?.get() ?: Services.contextService.getActivityOrNull()
        if (activity == null) {
            content.onShowFailed(AdErrors.errorMessage(0))
            return
        }
        try {
            agent.showAd(activity)
        } catch (e: Throwable) {
            content.onShowFailed(e.toString())
        }
    }

    fun reset() {
        agent?.setContentListener(null)
        // Clears current only if it still holds this request, so a late reset cannot end another
        // request's show.
        if (current == this) current = null
    }

    /**
     * Ends the show and loads the next ad.
     */
    fun finish() {
        reset()
        if (group.state != 4) group.state = 0
        group.retryRequest()
    }

    companion object {
        @Volatile
        var current: AdShowRequest? = null
        val lastShown = AtomicLong()
        var restartTask: ScheduledTask? = null
    }
}
