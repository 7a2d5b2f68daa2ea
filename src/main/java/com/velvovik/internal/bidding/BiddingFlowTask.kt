/*
 * Runs the bidding flow on the main thread as a series of passes over the manager's units, which
 * are ordered by descending sort price. Each pass skips units that may not request yet and feeds
 * received bids into the controller's floor. It stops at the first unit that is loading, needs a
 * new bid request, or needs its network initialized, and a posted re-run picks up from there. A
 * pass that reaches the end of the list hands off to `processResults`, but only if this task is
 * still the manager's current `flowTask`.
 */
package com.velvovik.internal.bidding

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.WeakRunnableRef
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationListener
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.MainThreadExecutor
import java.lang.ref.WeakReference

internal class BiddingFlowTask(manager: BiddingManager, context: Context) :
    Runnable, MediationListener {

    /**
     * Shared by every pass; while `isActive` is true, `run` exits at once, so only one bid request
     * is in flight per flow.
     */
    val requester = SdkExecutor(context, manager.adSize())
    /**
     * Sorted once, with the manager as the comparator: sort prices 3.0 and 1.0 give the 3.0 unit
     * first, so higher-priced units block lower ones.
     */
    private val units = manager.units.sortedArrayWith(manager)
    private val logBuilder = StringBuilder()
    /**
     * Held weakly so a queued task does not keep the manager alive; every pass ends silently once
     * it is collected.
     */
    val managerRef = WeakRunnableRef(WeakReference(manager))

    /**
     * Units at status code 41 keep their error text but get both delay arguments reset to zero
     * before any pass runs.
     */
    init {
        for (unit in units) {
            if (unit.statusCode == 41) {
                unit.setErrorDelay(unit.error, 0, 0)
            }
        }
    }

    /**
     * Listener for `adapter.initialize(this)` below: re-posts this task so the pass resumes once
     * the network is ready.
     */
    override fun onMediationInitialized(wrapper: NetworkAdapter) {
        MainThreadExecutor.scheduler.post(this)
    }

    private fun logUnitStatus(unit: BiddingUnit, status: String) {
        if (Services.debugMode) {
            logBuilder.append("├── ").append(unit.networkInfo.identifier)
                .append(": ").append(status).append('\n')
        }
    }

    override fun run() {
        val manager = managerRef.ref?.get() ?: return
        if (Services.shouldPostpone(this)) {
            if (Services.debugMode) {
                BiddingLog.log(manager.logTag(), ": Flow was postponed", Log.VERBOSE, "CAS.AI")
            }
            return
        }
        if (requester.isActive) {
            if (Services.debugMode) {
                BiddingLog.log(manager.logTag(), ": Flow is already running", Log.VERBOSE, "CAS.AI")
            }
            return
        }
        if (Services.debugMode) logBuilder.clear().appendLine("Flow state")

        for (unit in units) {
            when {
                // A unit still loading ends the pass without touching later units or processing
                // results.
                unit.statusCode == 2 -> {
                    if (Services.debugMode) {
                        Log.println(
                            Log.VERBOSE, "CAS.AI",
                            "${manager.logTag()} [${unit.networkInfo.identifier}] Loading"
                        )
                    }
                    return
                }

                // Blocked units are only logged, with "Penalty" when no error text is set, and the
                // loop moves on.
                !unit.isRequestAllowed() -> logUnitStatus(unit, unit.error.ifEmpty { "Penalty" })
                unit.isBidReceived() -> {
                    logUnitStatus(unit, "Received")
                    val cpm = unit.cpm
                    // Raising the floor here affects the floor read below for cheaper units later
                    // in the same pass.
                    managerRef.ref?.get()?.controller?.applyFloor(cpm)
                }

                else -> {
                    try {
                        val adapter = Services.networks.findAdapter(unit.network)
                        if (adapter != null) {
                            if (adapter.isInitialized) {
                                if (Services.debugMode) {
                                    Log.println(
                                        Log.VERBOSE, "CAS.AI",
                                        "${manager.logTag()} [${unit.networkInfo.identifier}] Begin request"
                                    )
                                }

                                // The unit must know its manager before the request; `return`
                                // leaves the loop, and the flow resumes when the task is posted
                                // again.
                                unit.manager = manager
                                val floor = manager.controller.floor
                                requester.request(unit, floor)
                                return
                            } else {
                                val error = adapter.errorMessage
                                if (error == null) {
                                    if (Services.debugMode) {
                                        Log.println(
                                            Log.VERBOSE, "CAS.AI",
                                            "${manager.logTag()} [${unit.networkInfo.identifier}] Wait of network initialization"
                                        )
                                    }

                                    // The unit is marked as waiting on initialization, and the
                                    // pass stops until `onMediationInitialized` re-posts it.
                                    unit.error = "Initialize"
                                    unit.statusCode = 1
                                    adapter.initialize(this)
                                    return
                                }
                                logUnitStatus(unit, "Init error: $error")
                                unit.error = error
                            }
                        } else {
                            unit.error = "Adapter not found"
                            logUnitStatus(unit, unit.error)
                        }
                    } catch (e: ActivityNotFoundException) {
                        unit.onRequestFailed(
                            "Required Activity context",
                            0,
                            5000
                        )
                    } catch (e: Throwable) {
                        unit.onRequestFailed(
                            e.toString(),
                            0,
                            360000
                        )
                    } finally {
                        // Runs on every exit from this branch, including the early returns after a
                        // request or an initialization starts.
                        manager.controller.notifyUnitEvent(unit, 1)
                    }
                }
            }
        }

        if (Services.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", manager.logTag() + ": " + logBuilder.toString())
            logBuilder.clear()
        }
        // A replaced, stale task only logs the mismatch, so it cannot clear a newer task or
        // trigger a second result processing.
        if (this == manager.flowTask) {
            manager.flowTask = null
            manager.controller.processResults()
        } else if (Services.debugMode) {
            BiddingLog.log(manager.logTag(), ": Request Task mismatch", Log.VERBOSE, "CAS.AI")
        }
    }

}
