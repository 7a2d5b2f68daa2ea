/*
 * Runs at most one agent load. load cancels the previous timer, marks the agent loading and
 * schedules a timeout before requesting the ad. A success does not clear the queue; the timer or
 * cancel does.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.services.Services
import com.velvovik.mediation.InterstitialAd
import com.velvovik.sdk.base.MainThreadExecutor
import com.velvovik.sdk.base.ScheduledTask

/**
 * One agent's load at a time, timed out after [Services.loadTimeout].
 */
class RequestQueue {

    private var agent: InterstitialAd? = null
    private var timeout: ScheduledTask? = null

    /** A load is running; with [agent], that agent's. */
    fun isActive(agent: InterstitialAd? = null): Boolean {
        val current = this.agent ?: return false
        return agent == null || agent == current
    }

    fun load(agent: InterstitialAd) {
        cancel()
        this.agent = agent
        agent.statusCode = 2
        timeout = MainThreadExecutor.scheduler.schedule(Services.loadTimeout) {
            // A timer left from a replaced agent finds another agent current and does nothing.
            if (this.agent == agent) {
                agent.onRequestTimeout()
                this.agent = null
            }
        }
        agent.requestAd()
    }

    fun cancel() {
        timeout?.cancel()
        timeout = null
        agent = null
    }
}
