/*
 * Runs an ad mediation waterfall. Each pass walks the units array in order on the main thread,
 * creates a network agent for a unit when needed, and requests one ad at a time until something
 * loads, a CPM floor cuts the pass short, or the array ends. unitIndex holds the position, and any
 * value at or past units.size means no pass is running. Adapter initialization and the ad load
 * callbacks re-enter run(), which resumes at the same index. After each pass, processWaterfall
 * lowers priority and starts another pass, or hands off to controller.processResults() once
 * priority is 0.
 */
package com.velvovik.internal.mediation

import ads.AdSize
import ads.AdType
import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.consent.ConsentLog
import com.velvovik.internal.services.Services
import com.velvovik.mediation.InterstitialAd
import com.velvovik.mediation.MediationListener
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.MainThreadExecutor
import errors.UnsupportedFormatException

/**
 * priority is the minimum unit level for the current pass and drops by one per finished pass.
 * Starting at 2, passes run at levels 2, 1 and 0 before results are processed.
 */
internal class MediationWaterfall(
    override val adType: AdType,
    val units: Array<MediationUnit>,
    var priority: Int,
    val controller: AdController
) : Runnable, MediationListener, WaterfallHost, WaterfallContext {

    /**
     * Maps a network key to the agent whose request is in flight, so two agents with the same key
     * are not loaded at once. A callback removes an entry only if it still points to the calling
     * agent.
     */
    private val agentMap = HashMap<String, InterstitialAd>()
    /**
     * Starting at units.size marks the waterfall idle until startWaterfall resets it to 0.
     */
    var unitIndex = units.size
    val requestQueue = RequestQueue()

    override fun adSize(): AdSize? =
        controller.label

    val waterfallName: String
        get() = controller.logTag() + " Waterfall"

    override fun logTag() = waterfallName

    /**
     * Replaces units[index] with an agent the adapter builds for the ad format. On failure, the
     * original unit keeps an error and status instead. Every path past the adapter check marks the
     * network used and reports event 2 through onUnitFailed, including success.
     */
    fun createAgent(index: Int, adapter: NetworkAdapter?) {
        val unit = units[index]

        if (adapter == null) {
            Log.println(Log.WARN, "CAS.AI", waterfallName + " [" + unit.networkInfo.identifier + "] Try create agent with lost adapter")
            return
        }

        try {
            val agent: InterstitialAd = when (adType.mask) {
                // Banners need controller.label; if it is null, the !! throws and the Throwable
                // branch records the failure.
                1 -> adapter.initBanner(unit.networkInfo, controller.label!!)
                2 -> adapter.initInterstitial(unit.networkInfo)
                4 -> adapter.initRewarded(unit.networkInfo)
                else -> throw UnsupportedFormatException()
            }

            agent.initManager(this, unit.cpm, unit.networkInfo)
            // Swapping the array entry is what lets run() find an InterstitialAd at this index
            // afterwards.
            units[index] = agent

            if (Services.debugMode) Log.println(Log.VERBOSE, "CAS.AI", waterfallName + " [" + unit.networkInfo.identifier + "] Agent created")
        } catch (e: UnsupportedFormatException) {
            if (Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", waterfallName + " [" + unit.networkInfo.identifier + "] Create for not supported format")
            unit.error = "Format not supported"
            unit.statusCode = 51
        } catch (e: ActivityNotFoundException) {
            if (Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", waterfallName + " [" + unit.networkInfo.identifier + "] Init Agent delayed: " + e)
            unit.error = "Wait of Activity"
            // Status 1 keeps the unit eligible for createAgent on a later run(), which only
            // creates agents for units with that status.
            unit.statusCode = 1
        } catch (e: Throwable) {
            unit.error = e.localizedMessage ?: ""
            Log.println(Log.WARN, "CAS.AI", waterfallName + " [" + unit.networkInfo.identifier + "] Create failed: " + unit.error)
            unit.statusCode = 51
        }

        unit.networkInfo.markUsed()

        // units[index] is the new agent on success or the unchanged unit on failure.
        onUnitFailed(units[index])
    }

    /**
     * Loads a recreated unit: an idle waterfall starts a pass, a running one reaches it.
     */
    fun loadUnit(unit: MediationUnit) {
        if (unitIndex >= units.size && unit.isRequestAllowed()) startWaterfall(controller)
    }

    fun processWaterfall(controller: AdController) {
        // The pass is marked finished first, so callbacks arriving later see the waterfall as
        // idle.
        unitIndex = units.size

        if (Services.debugMode && units.isNotEmpty()) {
            // One status character per unit
            val logBuilder = StringBuilder()
            for (unit in units) {
                // Example: units with status 0, 3 and 40 log as "*+T"; statuses with no mapping
                // print '?'.
                logBuilder.append(
                    when (unit.statusCode) {
                        0 -> '*'
                        1 -> '_'
                        2 -> '~'
                        3 -> '+'
                        30, 32, 33, 36, 52 -> '-'
                        40 -> 'T'
                        51 -> '_'
                        71, 72, 73 -> '>'
                        else -> '?'
                    }
                )
            }
            Log.println(Log.VERBOSE, "CAS.AI", waterfallName + ": " + logBuilder.toString())
        }

        if (priority > 0) {
            priority--
            if (units.any { it is InterstitialAd && it.isAdCached() }) {
                controller.scheduleLoadedCallback()
            }

            startWaterfall(controller)
            return
        }

        // Reached only with priority 0, after the lowest-level pass.
        controller.processResults()
    }

    fun startWaterfall(controller: AdController) {
        // An idle waterfall begins a fresh pass from index 0. A running one keeps its index and
        // raises the floor to the CPM of the first cached, showable agent, so a later unit priced
        // below it ends the pass.
        if (unitIndex >= units.size) {
            unitIndex = 0
            if (Services.debugMode) ConsentLog.log(waterfallName, ": ", "Begin request with priority " + priority, Log.VERBOSE, "CAS.AI")
        } else {
            getReadyAgent()?.let {
                controller.applyFloor(it.cpm)
            }
        }

        // run() is posted rather than called, so the pass continues later on the main thread.
        MainThreadExecutor.scheduler.post(this)
    }

    override fun onAdLoaded(agent: InterstitialAd) {
        if (agentMap.isNotEmpty()) {
            val key = agent.networkInfo.key()
            if (agentMap[key] == agent) agentMap.remove(key)
        }

        // The queue is cancelled only when it is busy with this agent.
        if (requestQueue.isActive(agent)) requestQueue.cancel()

        controller.applyFloor(agent.cpm)

        // A loaded ad during a pass ends that pass at once and moves to the next priority step.
        if (unitIndex < units.size) {
            unitIndex = units.size
            processWaterfall(controller)
        } else {
            // Outside a pass, the load is reported to the controller straight away.
            controller.scheduleLoadedCallback()
        }
    }

    override fun getContext(): Context? {
        return controller.contextRef.ref?.get() as Context?
    }

    /**
     * Returns the first cached agent in array order that may show now. While offline, only agents
     * with isShowWithoutNetwork qualify.
     */
    fun getReadyAgent(): InterstitialAd? {
        val isOnline = Services.connectivity.isConnected
        units.forEach {
            if (it is InterstitialAd) {
                if (it.isAdCached()) {
                    if (isOnline || it.isShowWithoutNetwork) return it
                    if (Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", waterfallName + " [" + it.networkInfo.identifier + "] Ready but show are not allowed without network connection")
                }
            }
        }
        return null
    }

    override fun onAdFailedToLoad(agent: InterstitialAd) {
        if (agentMap.isNotEmpty()) {
            val key = agent.networkInfo.key()
            if (agentMap[key] == agent) agentMap.remove(key)
        }

        // Only a failure of the agent the queue is working on resumes the pass, and run()
        // continues from the unchanged unitIndex.
        if (requestQueue.isActive(agent)) {
            requestQueue.cancel()
            MainThreadExecutor.scheduler.post(this)
        }
    }

    override fun onMediationInitialized(wrapper: NetworkAdapter) {
        // Resumes at the unit whose adapter was initializing, because run() returned there without
        // advancing unitIndex.
        run()
    }

    override fun run() {
        // A postponed run leaves unitIndex untouched, so a later run() picks up where this one
        // stopped.
        if (Services.shouldPostpone(this)) {
            if (Services.debugMode) BiddingLog.log(waterfallName, ": Request was postponed", Log.VERBOSE, "CAS.AI")
            return
        }

        while (unitIndex < units.size) {
            // Level filter
            val currentUnit = units[unitIndex]
            // Example: with priority 1, a level-0 unit is skipped and a unit at level 1 or higher
            // is processed.
            if (currentUnit.networkInfo.priorityLevel() < priority) {
                unitIndex++
                continue
            }

            // CPM floor
            val floor = controller.floor
            if (floor > 0.0) {
                val price = currentUnit.cpm
                if (price < floor) {
                    if (Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", waterfallName + " [" + currentUnit.networkInfo.identifier + "] Skipped with floor " + floor)
                    // A unit under the floor ends the whole pass: with floor 2.0, a unit at CPM
                    // 1.5 stops the loop and processWaterfall runs.
                    unitIndex = units.size
                    break
                }
            }

            // Load agent
            val unit = units[unitIndex]
            val adapter = Services.networks.findAdapter(unit.networkInfo.key())
            // Captured before the error is overwritten, so the controller is notified only when a
            // unit first gets an error.
            val hadNoError = unit.error.isEmpty()

            if (adapter == null) {
                unit.error = "Adapter not found"
                unit.statusCode = 52

                if (hadNoError) controller.notifyUnitEvent(unit, 2)
                unitIndex++
                continue
            }

            if (!adapter.isInitialized) {
                val errorMessage = adapter.errorMessage

                if (errorMessage != null) {
                    unit.error = errorMessage
                    if (hadNoError) controller.notifyUnitEvent(unit, 2)
                    unitIndex++
                    continue
                }

                // onMediationInitialized later re-enters run() at this same index.
                unit.error = "Initializing"
                adapter.initialize(this)
                if (hadNoError) controller.notifyUnitEvent(unit, 2)
                return
            }

            if (unit.statusCode == 1) {
                createAgent(unitIndex, adapter)
            }

            val agent = units[unitIndex] as? InterstitialAd
            if (agent == null) {
                unitIndex++
                continue
            }

            // Status 2 makes the pass wait on this agent without advancing.
            if (agent.statusCode == 2) {
                return
            }

            if (agent.isRequestAllowed()) {
                try {
                    if (agent.contentListener != null) {
                        agent.error = "Agent still visible"
                    } else {
                        agent.setLoadListener(this)
                        if (agent.isAdCached()) {
                            agent.onRequestSuccess()
                            return
                        }

                        val agentId = agent.networkInfo.key()
                        val alreadyInProgress = agentMap[agentId]
                        // Only one agent per network key may be requested at a time; a different
                        // agent already recorded gets an error and the loop moves on.
                        if (alreadyInProgress == null || alreadyInProgress == agent) {
                            if (Services.debugMode) Log.println(Log.VERBOSE, "CAS.AI", waterfallName + " [" + agent.networkInfo.identifier + "] Begin request")
                            agentMap[agentId] = agent
                            // Returns without advancing; the load callbacks decide how the pass
                            // continues.
                            requestQueue.load(agent)
                            return
                        } else {
                            agent.error = "Another is already processed"
                        }
                    }
                } catch (e: ActivityNotFoundException) {
                    agent.onRequestFailed("Required Activity context", 0, 5000)
                } catch (e: Throwable) {
                    agent.onRequestFailed(e.toString(), 0, 360000)
                } finally {
                    // finally also runs on the returns inside the try, so event 2 is sent for
                    // every agent that entered it.
                    controller.notifyUnitEvent(agent, 2)
                }
            }

            unitIndex++
        }

        // Reached when the index runs past the end or the floor cut the pass short.
        processWaterfall(controller)
    }

    override fun onUnitFailed(unit: MediationUnit) {
        // Every unit is forwarded as event 2, including units from successful agent creation in
        // createAgent.
        controller.notifyUnitEvent(unit, 2)
    }

}
