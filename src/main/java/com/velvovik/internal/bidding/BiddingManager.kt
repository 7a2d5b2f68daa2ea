/*
 * Keeps one ad type's bidding units and the flow task in progress, and orders units by descending
 * sort price for that task. Once a winner is chosen, `loadWinner` fetches or creates its agent and
 * listens for the load while `loadTimer` runs. The two load callbacks both stop the timer and
 * detach the listener. On success they send loss notices and schedule the loaded callback; on
 * failure they record it on the unit and ask the controller for a new ad. `findCachedWinner` picks
 * the highest-cpm cached agent that may be shown under the current connectivity.
 */
package com.velvovik.internal.bidding

import ads.AdSize
import ads.AdType
import android.content.Context
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.mediation.AdController
import com.velvovik.internal.mediation.RequestQueue
import com.velvovik.internal.mediation.WaterfallContext
import com.velvovik.internal.mediation.WaterfallHost
import com.velvovik.internal.services.Services
import com.velvovik.mediation.InterstitialAd
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.MainThreadExecutor
import java.util.Comparator

internal class BiddingManager(
    private val type: AdType,
    val units: Array<BiddingUnit>,
    val controller: AdController,
) : WaterfallHost, WaterfallContext, Comparator<BiddingUnit> {

    /**
     * Set by the caller and cleared by the task itself at the end of a complete pass; it is
     * compared by identity to spot stale tasks.
     */
    var flowTask: BiddingFlowTask? = null
    /**
     * Started only in the load branch of `loadWinner`, and cancelled on either load outcome or on
     * an exception.
     */
    val loadTimer = RequestQueue()

    override val adType: AdType
        get() = type

    override fun adSize(): AdSize? = controller.label

    override fun logTag(): String {
        return controller.logTag() + " Bidding"
    }

    /**
     * Re-posts the current flow so a new pass can continue past this unit; the running request is
     * cancelled only if it belongs to this unit.
     */
    fun cancelUnit(unit: BiddingUnit) {
        controller.notifyUnitEvent(unit, 1)
        val flow = flowTask
        if (flow != null) {
            MainThreadExecutor.scheduler.post(flow)
            if (flow.requester.isCurrent(unit)) {
                flow.requester.cancel()
            } else {
                val manager = flow.managerRef.ref?.get()
                if (manager != null && Services.debugMode) {
                    Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "${manager.logTag()} [${unit.networkInfo.identifier}] Bid response is not actual"
                    )
                }
            }
        }
    }

    fun loadWinner(winner: BiddingUnit) {
        try {
            // An existing agent is reused; a unit whose `createAgent` throws, such as
            // `CrossMediationUnit`, lands in the catch below.
            val agent = winner.agent() ?: winner.createAgent()
            agent.setLoadListener(this)
            when {
                // Status code 2 means a load is already under way, so nothing new is started and
                // the pending callback will follow.
                agent.statusCode == 2 -> {
                    if (Services.debugMode) Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "${logTag()} [${winner.networkInfo.identifier}] Wait of Ad content loaded"
                    )
                }

                agent.isAdCached() -> {
                    if (Services.debugMode) Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "${logTag()} [${winner.networkInfo.identifier}] Ready to present Ad content"
                    )
                    onAdLoaded(agent)
                }

                else -> {
                    winner.bindAgent(agent, this)
                    if (Services.debugMode) Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "${logTag()} [${winner.networkInfo.identifier}] Begin load Ad content"
                    )
                    loadTimer.load(agent)
                }
            }
        } catch (e: Throwable) {
            // Any failure stops the timer, marks the winner failed and restarts the ad request
            // instead of propagating.
            loadTimer.cancel()
            controller.onUnitFailed(winner, e)
            controller.requestAd()
        }
    }

    fun findCachedWinner(): InterstitialAd? {
        var chooseAgent: InterstitialAd? = null
        val hasConnection = Services.connectivity.isConnected
        for (unit in units) {
            // The `!(>)` test lets equal cpm replace the current choice: with two cached agents at
            // 1.0, the later unit wins.
            if (unit.isAdCached() && (chooseAgent == null || !(chooseAgent.cpm > unit.cpm))) {
                val agent = unit.agent() ?: continue
                if (agent.isAdCached()) {
                    // With no connection, only agents flagged `isShowWithoutNetwork` qualify; if
                    // none qualify, null is returned.
                    if (hasConnection || agent.isShowWithoutNetwork) {
                        chooseAgent = agent
                    } else if (Services.debugMode) {
                        Log.println(
                            Log.DEBUG, "CAS.AI",
                            "${logTag()} [${unit.networkInfo.identifier}] Ready but show are not allowed without network connection"
                        )
                    }
                }
            }
        }
        return chooseAgent
    }

    override fun onAdLoaded(agent: InterstitialAd) {
        if (Services.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "${logTag()} [${agent.networkInfo.identifier}] Winner content loaded"
            )
        }
        loadTimer.cancel()
        agent.setLoadListener(null)
        // The owning unit is found by agent equality; if none matches, no loss notices go out but
        // the loaded callback is still scheduled.
        val unit = units.find { it.agent() == agent }
        if (unit != null) {
            BidNotice(
                this,
                unit,
                102,
                unit.cpm,
                unit.network
            ).sendLoss(units)
        }
        controller.scheduleLoadedCallback()
    }

    override fun onAdFailedToLoad(agent: InterstitialAd) {
        if (Services.debugMode)
            Log.println(
                Log.DEBUG, "CAS.AI",
                "${logTag()} [${agent.networkInfo.identifier}] Winner content failed to load: ${agent.error}"
            )

        loadTimer.cancel()
        agent.setLoadListener(null)
        val unit = units.find { it.agent() == agent }
        if (unit != null) {
            // Status code 40 goes to the unit's timeout handling with the unit as listener; every
            // other status is converted to an error code.
            if (agent.statusCode == 40) {
                agent.setLoadListener(unit)
                unit.onRequestTimeout()
            } else {
                unit.onRequestFailed(
                    agent.error,
                    AdErrors.toErrorCode(agent.statusCode),
                    360000
                )
            }
        }
        // Called after any load failure, even if no unit owns the agent.
        controller.requestAd()
    }

    /**
     * Null once the controller's weakly held context has been collected.
     */
    override fun getContext(): Context? = controller.contextRef.ref?.get() as Context?

    override fun compare(o1: BiddingUnit, o2: BiddingUnit): Int {
        // Reversed arguments give a descending order: compare(3.0, 1.0) is 1.0.compareTo(3.0) =
        // -1, so 3.0 sorts first.
        return o2.sortPrice().compareTo(o1.sortPrice())
    }

    /**
     * Failures only notify the controller; the unit's own state is left unchanged here.
     */
    override fun onUnitFailed(unit: MediationUnit) {
        controller.notifyUnitEvent(unit, 1)
    }
}
