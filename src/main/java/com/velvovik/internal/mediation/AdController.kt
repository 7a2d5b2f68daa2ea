/*
 * Builds one ad slot for an ad type and optional banner size, and drives its load cycle. The
 * constructor turns the server's network list and per-network floors into a bidding manager and a
 * floor-ordered waterfall. After that, requestAd starts both, processResults picks a winner once
 * neither is still pending, and notifyLoaded or notifyFailed reports the outcome to the manager's
 * callbacks or, for banners, to the attached views. A single retryTimer, the integer state and
 * retryCount are shared by these paths. Nothing is requested until a manager is set through
 * setManager or copyWith, and cancelAll detaches the slot for good.
 */
package com.velvovik.internal.mediation

import ads.AdError
import ads.AdLoadCallback
import ads.AdSize
import ads.AdType

import android.content.Context
import android.util.Log

import cas.DebugSettings

import com.velvovik.internal.AdErrors
import com.velvovik.internal.ServerConfig
import com.velvovik.internal.WeakHolder
import com.velvovik.internal.bidding.BidNotice
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.internal.bidding.BiddingFlowTask
import com.velvovik.internal.bidding.CrossMediationUnit
import com.velvovik.internal.consent.ConsentLog
import com.velvovik.internal.content.AdLifecycleUtils
import com.velvovik.internal.content.BannerAdContent
import com.velvovik.internal.impl.BannerView
import com.velvovik.internal.lastpagead.LastPageAd
import com.velvovik.internal.impl.AdsManagerImpl
import com.velvovik.internal.services.Services
import com.velvovik.mediation.InterstitialAd
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.MainThreadExecutor
import com.velvovik.sdk.base.ScheduledTask

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale

/**
 * floors is read in parallel with remoteData.networks by index; a floor of -0.1 or below, or an
 * index past the network list, leaves that network out.
 */
internal open class AdController(
    private val type: AdType,
    remoteData: ServerConfig,
    floors: FloatArray,
    val label: AdSize?
) : WaterfallHost {

    /**
     * Starts at 3 under debug load mode 5, which makes notifyFailed silent and isAvailable false;
     * otherwise it starts at 0.
     */
    var state = if (DebugSettings.settings.getLoadMode() == 5) 3 else 0

    /**
     * Only applyFloor raises this, and it is never lowered except by the resets to 0 in requestAd
     * and processResults.
     */
    var floor = 0.0
    /**
     * One slot is shared by the retry delay and the loaded-callback delay, and scheduling either
     * one cancels whatever was pending, so at most one timer is live.
     */
    private var retryTimer: ScheduledTask? = null
    /**
     * Multiplies the retry interval in processResults; scheduleLoadedCallback sets it back to 0,
     * and it wraps to 0 once past 200.
     */
    private var retryCount = 0
    /**
     * Stays null until setManager or copyWith assigns it; requestAd does nothing without it, and
     * cancelAll clears it.
     */
    internal var manager: AdsManagerImpl? = null
    /**
     * requestAd reads this for the bidding flow's context and falls back to the service context
     * when it is empty or has been collected.
     */
    val contextRef = WeakHolder(null)
    /**
     * notifyUnitEvent reads this as a UnitListener; while it is empty, unit events are dropped.
     */
    private val listenerRef = WeakHolder(null)

    override fun logTag(): String {
        return type.name
    }

    private val biddingManager: BiddingManager
    private val waterfallManager: MediationWaterfall

    init {
        // Unlike logTag, this name includes the size label and is used only for the init-time log
        // lines.
        val logName = if (label == null) type.name else type.name + label
        val loadList = ArrayList<Pair<MediationInfo, Float>>()
        if (remoteData.mediationEnabled) {
            val units = remoteData.networks
            // Example: floors [1.5, -1, 0.2] with two networks keeps (network0, 1.5), drops
            // network1 because -1 is not above -0.1, and drops index 2 because there is no network
            // for it.
            for ((index, floor) in floors.withIndex()) {
                if (index < units.size && floor > -0.1f) {
                    loadList.add(Pair(units[index], floor))
                }
            }
        }
        // The sorted order fixes both the order in which bidders are tried below and the order of
        // the waterfall.
        if (loadList.size > 1) {
            val comparator = UnitOrder.comparator
            loadList.sortWith { first, second -> comparator(first, second) }
        }
        val biddingList = ArrayList<BiddingUnit>()
        val sourceType = type.mask
        val pmpType = sourceType or 8
        // A list iterator lets an entry that became a bidder be marked in place by iterator.set
        // without copying the list.
        val iterator = loadList.listIterator()
        while (iterator.hasNext()) {
            val biddingUnit = iterator.next().first
            val agent = Services.networks.findAdapter(biddingUnit.networkName()) ?: continue
            // Networks without an adapter, with adapter state 52, or with supportBidding() == 0
            // stay in loadList unchanged, so they remain waterfall candidates.
            if (agent.state == 52 || agent.supportBidding() == 0) continue

            try {
                var bidding: BiddingUnit? = null
                // A non-empty "mediation" setting other than "cas" (compared case-insensitively)
                // routes this unit through another mediation's buyer instead of direct bidding.
                val complexConfig = biddingUnit.remoteSettings().optString("mediation")
                if (complexConfig.isNotEmpty()) {
                    val mediation = complexConfig.lowercase(Locale.ROOT)
                    if (mediation != "cas") {
                        val buyer = CrossMediationUnit(sourceType, biddingUnit, mediation)
                        // When the buyer names the unit's own network, bidding stays null and the
                        // unit falls through to the direct path below.
                        if (buyer.mediationName != biddingUnit.networkName()) {
                            bidding = buyer
                            // Migration and connection each have their own try, so a failure in
                            // one still lets the other run and keeps the buyer as this unit's
                            // bidder.
                            try {
                                agent.log("Migrate to '${buyer.bidderName().uppercase(Locale.ROOT)}' mediation")
                                agent.migrateToMediation(buyer.mediationName, sourceType, biddingUnit)
                            } catch (e: Throwable) {
                                agent.warning("Migrate to mediation: $e")
                            }
                            try {
                                Services.networks.findAdapter(buyer.mediationName)?.let {
                                    it.connectToOwnMediation(buyer)
                                }
                            } catch (e: Throwable) {
                                agent.warning("Connect to mediation: $e")
                            }
                        }
                    }
                }
                if (bidding == null) {
                    Services.networks.prepareUnit(biddingUnit)
                    bidding = agent.initBidding(sourceType, biddingUnit, label)
                    // Only for source mask 1, a second bidder is made with the mask OR 8 (1
                    // becomes 9) and no size label. It replaces a null primary bidder, or is added
                    // alongside a non-null one.
                    if (sourceType == 1) {
                        val pmpBidding = agent.initBidding(pmpType, biddingUnit, null)
                        if (bidding == null) {
                            bidding = pmpBidding
                        } else if (pmpBidding != null) {
                            biddingList.add(pmpBidding)
                        }
                    }
                }
                if (bidding != null) {
                    biddingList.add(bidding)
                    // Setting the floor to -1 takes this entry out of the waterfall loop, which
                    // skips negative floors. An exception before this point leaves the original
                    // floor, so the network can still join the waterfall.
                    iterator.set(biddingUnit to -1.0f)
                }
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logName [${biddingUnit.networkName()}] $e")
            }
        }

        val waterfallList = ArrayList<MediationUnit>()
        var maxDiversityLevel = 0
        var isPsvTarget = false
        for (entry in loadList) {
            if (entry.second < 0f) continue
            val waterfallUnit = entry.first
            val agent = Services.networks.findAdapter(waterfallUnit.networkName()) ?: continue
            // A network that already bids is kept out of the waterfall unless its adapter allows
            // both. The check uses the full biddingList, so cross-mediation buyers count here as
            // well.
            if (agent.state == 52 || (!agent.isWaterfallAllowedWithBidding() &&
                        biddingList.hasNetwork(waterfallUnit.networkName()))) continue
            // The highest priorityLevel among the waterfall units becomes shotDistribution below.
            if (waterfallUnit.priorityLevel() > maxDiversityLevel) maxDiversityLevel = waterfallUnit.priorityLevel()
            if (!isPsvTarget && waterfallUnit.networkName() == "PSVTarget") isPsvTarget = true
            waterfallList.add(FloorUnit(waterfallUnit, entry.second.toDouble()))
        }
        if (isPsvTarget && remoteData.endlessPsvTarget != 0) {
            // Endless PSVTarget unit at the end of the waterfall list
            val fallbackPsvUnit = MediationInfo("PSVTarget", "Endless", 12)
            // This unit is appended before the size check that follows, so it counts toward the
            // six-unit threshold.
            waterfallList.add(FloorUnit(fallbackPsvUnit, 0.0))
        }
        var shotDistribution = 0
        // Rewarded slots and waterfalls with fewer than six units get a shotDistribution of 0.
        if (type != AdType.Rewarded && waterfallList.size >= 6) {
            shotDistribution = maxDiversityLevel
        }

        // Cross-mediation buyers are left out of the BiddingManager. Their units were still marked
        // with -1, so they appear in neither manager.
        val custom = biddingList.filterNot {
            it is CrossMediationUnit
        }
        biddingManager = BiddingManager(type, custom.toTypedArray(), this)
        waterfallManager = MediationWaterfall(type, waterfallList.toTypedArray(), shotDistribution, this)
        // The back-references can only be set after both managers exist, because the units are
        // created before their managers.
        biddingManager.units.forEach {
            it.manager = biddingManager
        }
        waterfallManager.units.forEach {
            it.manager = waterfallManager
        }
        if (custom.isNotEmpty() || waterfallList.isNotEmpty()) {
            if (Services.debugMode) {
                ConsentLog.log(logName, ": ",
                    "Init Bidding[${custom.size}] and Waterfall[${waterfallList.size}] networks",
                    Log.DEBUG, "CAS.AI"
                )
            }
        }
    }

    /**
     * The copy takes over the manager and the attached views. It requests at once unless load mode
     * 5 is on and this slot is not in state 4. Only after that does cancelAll clear this slot's
     * manager, so the manager has to be copied first.
     */
    open fun copyWith(data: ServerConfig, floors: FloatArray): AdController {
        val copy = AdController(type, data, floors, label)
        copy.manager = manager
        copy.views.addAll(views)
        if (state == 4 || DebugSettings.settings.getLoadMode() != 5) {
            copy.requestAd()
        }
        cancelAll()
        return copy
    }

    /**
     * Raises only. Example: with floor 0.5, applyFloor(0.3) leaves 0.5 and applyFloor(0.8) sets
     * 0.8.
     */
    fun applyFloor(floor: Double) {
        if (this.floor < floor) {
            this.floor = floor
            if (Services.debugMode) {
                ConsentLog.log(logTag(), ": ", "Apply request floor ${Services.formatForPrice.format(floor)}", Log.DEBUG, "CAS.AI")
            }
        }
    }

    /**
     * True when the manager holds a last page ad, the waterfall has a ready agent, or a bidder has
     * a cached winner.
     */
    fun isAvailable(manager: AdsManagerImpl): Boolean {
        if (state == 3 && DebugSettings.settings.getLoadMode() == 5) return false
        return manager.lastPageAd != null || waterfallManager.getReadyAgent() != null ||
                biddingManager.findCachedWinner() != null
    }

    fun setManager(manager: AdsManagerImpl) {
        this.manager = manager
    }

    open fun requestAd() {
        // A new request replaces any pending retry or loaded-callback delay.
        retryTimer?.cancel()
        retryTimer = null
        val manager = manager ?: return
        // State 4 records that the request was made too early, and copyWith uses it to request
        // again.
        if (!manager.initialized) {
            state = 4
            return
        }
        if (!manager.isEnabled(type)) {
            BiddingLog.log(logTag(), ": Request was rejected due to a disabled manager", Log.WARN, "CAS.AI")
            notifyFailed(1002, 2)
            return
        }
        // Example: a banner refresh delay of 90000 ms is at least 60000, so a request is scheduled
        // in 30000 ms and this call returns; with 45000 the request goes ahead now.
        if (type == AdType.Banner && scheduleRetry(Services.minRefreshDelay(), 60_000)) {
            return
        }
        if (type == AdType.Interstitial && scheduleRetry(AdLifecycleUtils.getRefreshDelay(), 3 * 60_000)) {
            return
        }

        floor = 0.0
        val bidding = biddingManager
        // With no flow running and no load timer active, a new bidding flow starts, or bidding is
        // skipped when there are no units. If bidding is already under way, the floor is raised to
        // the best bid already cached.
        if (bidding.flowTask == null && !bidding.loadTimer.isActive()) {
            if (bidding.units.isEmpty()) {
                if (Services.debugMode) {
                    BiddingLog.log(bidding.logTag(), ": Skip empty request", Log.VERBOSE, "CAS.AI")
                }
                waterfallManager.startWaterfall(this)
                return
            }
            if (Services.debugMode) {
                BiddingLog.log(bidding.logTag(), ": Begin request", Log.VERBOSE, "CAS.AI")
            }
            val context = contextRef.ref?.get() as Context?
            bidding.flowTask = BiddingFlowTask(bidding, context ?: Services.contextService.getContext())
        } else {
            var cached: BiddingUnit? = null
            for (unit in bidding.units) {
                val best = cached
                // Because the test is !(best.cpm > unit.cpm), an equal cpm replaces the earlier
                // pick, so the later unit wins ties.
                if (unit.isAdCached() && (best == null || !(best.cpm > unit.cpm))) {
                    cached = unit
                }
            }
            if (cached != null) {
                applyFloor(cached.cpm)
            }
        }
        // The flow is posted to the main thread rather than run inline, and the waterfall starts
        // in the same call, so both proceed together.
        bidding.flowTask?.let {
            MainThreadExecutor.scheduler.post(it)
        }
        waterfallManager.startWaterfall(this)
    }

    /**
     * Returns false, so the caller requests now, when the remaining delay is below minDelay.
     * Otherwise mode 5 fails with 2001 and nothing is scheduled, while other modes wait out the
     * difference. Example: 200000 and 180000 give a 20000 ms wait.
     */
    fun scheduleRetry(delayLeft: Int, minDelay: Int): Boolean {
        if (delayLeft < minDelay) {
            return false
        }

        if (DebugSettings.settings.getLoadMode() == 5) {
            if (Services.debugMode) {
                // Integer division, so any remainder under a minute is logged as 0 minutes.
                ConsentLog.log(logTag(), ": ", "Request will be available in ${(delayLeft - minDelay) / 60_000} minutes", Log.DEBUG, "CAS.AI")
            }
            notifyFailed(2001, 2)
        } else {
            scheduleRequest(delayLeft - minDelay)
        }

        return true
    }

    /**
     * Under load mode 5 timed retries do nothing, so only an explicit requestAd loads.
     */
    open fun retryRequest() {
        if (DebugSettings.settings.getLoadMode() != 5) {
            requestAd()
        }
    }

    fun scheduleRequest(delay: Int) {
        if (Services.debugMode) {
            ConsentLog.log(logTag(), ": ", "Wait of automatic request after $delay ms", Log.DEBUG, "CAS.AI")
        }
        retryTimer?.cancel()
        // The timer holds only a weak reference, so a pending retry does not keep the controller
        // alive; onRetryTimer skips the retry once the controller is gone.
        val weakSelf = WeakReference(this)
        retryTimer = MainThreadExecutor.scheduler.schedule(delay) {
            onRetryTimer(weakSelf)
        }
    }

    fun processResults() {
        // Returns without deciding while the bidding flow or its load timer is active. A waterfall
        // whose unitIndex has not reached the end is also still pending.
        if (biddingManager.flowTask != null || biddingManager.loadTimer.isActive()) {
            if (Services.debugMode) {
                BiddingLog.log(logTag(), ": Wait of Bidding response", Log.DEBUG, "CAS.AI")
            }
            return
        }
        if (waterfallManager.unitIndex < waterfallManager.units.size) {
            if (Services.debugMode) {
                BiddingLog.log(logTag(), ": Wait of Waterfall response", Log.DEBUG, "CAS.AI")
            }
            return
        }

        floor = 0.0
        var waterfallAdapter: InterstitialAd? = null
        var biddingAdapter: BiddingUnit? = null
        // Cached bidding ad with the highest cpm
        for (unit in biddingManager.units) {
            val best = biddingAdapter
            if (unit.isAdCached() && (best == null || !(best.cpm > unit.cpm))) {
                biddingAdapter = unit
            }
        }
        // First cached waterfall ad
        for (unit in waterfallManager.units) {
            if (unit is InterstitialAd && unit.isAdCached()) {
                waterfallAdapter = unit
                break
            }
        }
        val winner = biddingAdapter
        val waterfallAgent = waterfallAdapter
        // A bidder must beat the waterfall's cpm strictly; on equal cpm the waterfall ad wins.
        if (winner != null && (waterfallAgent == null || waterfallAgent.cpm < winner.cpm)) {
            if (waterfallAgent != null && Services.debugMode) {
                val price = Services.formatForPrice.format(waterfallAgent.cpm)
                Log.println(Log.DEBUG, "CAS.AI",
                    waterfallManager.logTag() + " [" + waterfallAgent.networkInfo.identifier + "] " + "Loss with " + price)
            }
            val cpm = winner.cpm
            if (Services.debugMode) {
                val price = Services.formatForPrice.format(cpm)
                Log.println(Log.DEBUG, "CAS.AI",
                    biddingManager.logTag() + " [" + winner.networkInfo.identifier + "] " + "Won with " + price)
            }
            // A winner that skips the win notice is loaded directly; otherwise the load goes
            // through the BidNotice sent below.
            if (winner.skipWinNotice()) {
                biddingManager.loadWinner(winner)
            } else {
                var network: String
                var clearingPrice: Double
                if (waterfallAgent != null) {
                    network = waterfallAgent.network
                    val lossCpm = waterfallAgent.cpm
                    // The clearing price starts 10% of the way from the waterfall cpm toward the
                    // winner's bid. Example: waterfall 1.0 and winner 2.0 give 1.1.
                    clearingPrice = lossCpm + (cpm - lossCpm) * 0.1
                } else {
                    network = ""
                    clearingPrice = 0.0
                }
                for (unit in biddingManager.units) {
                    // The clearing price is raised to the highest other bid below the winner's,
                    // with that bidder's network. Example: another bid of 1.5 raises 1.1 to 1.5.
                    if (unit != winner && clearingPrice < unit.cpm && unit.cpm < cpm) {
                        clearingPrice = unit.cpm
                        network = unit.network
                    }
                }
                // With no waterfall ad and no other positive bid below the winner, the price would
                // stay 0, so 80% of the winning cpm is used instead. Example: 2.0 gives 1.6.
                if (clearingPrice < 0.0001) {
                    clearingPrice = cpm * 0.8
                }
                if (Services.debugMode) {
                    val price = Services.formatForPrice.format(clearingPrice)
                    Log.println(Log.VERBOSE, "CAS.AI",
                        biddingManager.logTag() + " [" + winner.networkInfo.identifier + "] " + "Send Win notice, clearing price: " + price)
                }
                BidNotice(biddingManager, winner, 0, clearingPrice, network).sendWin(winner)
            }
            return
        }
        if (waterfallAgent != null) {
            if (winner != null && Services.debugMode) {
                val price = Services.formatForPrice.format(winner.cpm)
                Log.println(Log.DEBUG, "CAS.AI",
                    biddingManager.logTag() + " [" + winner.networkInfo.identifier + "] " + "Loss with " + price)
            }
            // Every bidder gets a loss notice with code 103, priced at the waterfall ad's cpm and
            // naming its network.
            BidNotice(biddingManager, null, 103, waterfallAgent.cpm, waterfallAgent.network).sendLoss(biddingManager.units)
            if (Services.debugMode) {
                val price = Services.formatForPrice.format(waterfallAgent.cpm)
                Log.println(Log.DEBUG, "CAS.AI",
                    waterfallManager.logTag() + " [" + waterfallAgent.networkInfo.identifier + "] " + "Won with " + price)
            }
            waterfallManager.controller.scheduleLoadedCallback()
            return
        }

        // Can no longer wait any results
        var lossCode = 30
        waterfallManager.units.forEach {
            if (it.statusCode > lossCode
                && it.statusCode < 40) {
                lossCode = it.statusCode
            }
        }
        biddingManager.units.forEach {
            if (it.statusCode > lossCode
                && it.statusCode < 40) {
                lossCode = it.statusCode
            }
        }
        val errorCode = AdErrors.toErrorCode(lossCode)

        val manager = manager
        if (manager != null) {
            if (manager.lastPageAd != null) {
                // scheduleLoadedCallback resets the retry count, keep it
                val saveCount = retryCount
                scheduleLoadedCallback()
                retryCount = saveCount
            } else if (state == 0) {
                notifyFailed(errorCode, 2)
            }

            val settings = DebugSettings.settings
            // Retries run only outside load mode 5 and only when there is at least one unit.
            if (settings.getLoadMode() != 5 && (waterfallManager.units.isNotEmpty() || biddingManager.units.isNotEmpty())) {
                if (retryCount > 200) {
                    retryCount = 0
                }

                // Linear backoff. Example: a retry interval of 10000 gives waits of 2000, 4000,
                // 6000 ms and so on; after 200 the count restarts at 1.
                val minRetryTime = AdErrors.getRetryInterval(settings) / 5
                retryCount++
                scheduleRequest(minRetryTime * retryCount)
            }
        }
    }

    /**
     * Reaching a loaded result clears the backoff count and any pending timer before the callback
     * is delivered or delayed.
     */
    fun scheduleLoadedCallback() {
        retryCount = 0
        retryTimer?.cancel()
        retryTimer = null
        if (state == 3 && DebugSettings.settings.getLoadMode() == 5) return

        if (Services.debugMode) {
            BiddingLog.log(logTag(), ": Ads status: Loaded", Log.DEBUG, "CAS.AI")
        }

        val minDelay = when (type) {
            AdType.Banner -> Services.minRefreshDelay()
            AdType.Interstitial -> AdLifecycleUtils.getRefreshDelay()
            else -> 0
        }

        // Example: an interstitial refresh delay of 50 ms notifies at once, while 5000 ms delays
        // notifyLoaded by 5000 ms through the shared timer slot.
        if (minDelay < 100) {
            notifyLoaded()
            return
        }

        if (Services.debugMode) {
            ConsentLog.log(logTag(), ": ", "Wait of loaded callback after $minDelay ms", Log.DEBUG, "CAS.AI")
        }
        val weakSelf = WeakReference(this)
        retryTimer = MainThreadExecutor.scheduler.schedule(minDelay) {
            onLoadedTimer(weakSelf)
        }
    }

    open fun notifyLoaded() {
        // A banner slot that loads again serves the views still waiting.
        if (type == AdType.Banner && state == 1) return presentViews()
        // Outside banners, state 1 makes repeated loads notify the callbacks only once.
        if (state == 1) return

        state = 1
        if (type == AdType.Banner) return presentViews()

        val events = manager?.callbacks ?: return
        var node = events.head()
        while (node != null) {
            // The next node is read before the callback runs, so the walk continues from a link
            // taken ahead of the call.
            val next = node.next()
            // A throwing callback is logged and the remaining callbacks are still notified.
            try {
                (node.value() as AdLoadCallback).onAdLoaded(type)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    open fun notifyFailed(code: Int, state: Int) {
        // State 3 suppresses both the log and the notification. State 2 still logs but does not
        // notify again.
        if (this.state == 3) return
        if (Services.debugMode) {
            ConsentLog.log(logTag(), ": ", "Ads status: " + AdErrors.errorMessage(code), Log.DEBUG, "CAS.AI")
        }
        if (this.state == 2) return

        this.state = state
        // Banners report the failure to their loaded-state views instead of to the manager
        // callbacks.
        if (type == AdType.Banner) return failViews(code)

        val message = AdErrors.errorMessage(code)
        val events = manager?.callbacks ?: return
        var node = events.head()
        while (node != null) {
            val next = node.next()
            try {
                (node.value() as AdLoadCallback).onAdFailedToLoad(type, message)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    fun notifyUnitEvent(unit: MediationUnit, state: Int) {
        (listenerRef.ref?.get() as UnitListener?)?.onUnitEvent(unit, state)
    }

    /**
     * A failed LastPage unit clears the manager's last page ad, so isAvailable and presentViews
     * stop offering it.
     */
    fun onUnitFailed(unit: MediationUnit, error: Throwable) {
        val network = unit.networkInfo.networkName()
        val message = "${logTag()} The Ad from $network was failed with"
        Log.e("CAS.AI", message + ": " + error.javaClass.name, error)
        if (network == "LastPage") {
            manager?.setLastPageAd(null)
            return
        }
        error.message ?: error.toString()
    }

    fun takeReadyAgent(): InterstitialAd? {
        val waterfallAgent = waterfallManager.getReadyAgent()
        val biddingAgent = biddingManager.findCachedWinner()
        // The bidder wins only with a strictly higher cpm than the waterfall agent, the same rule
        // processResults uses.
        if (biddingAgent != null && (waterfallAgent == null || waterfallAgent.cpm < biddingAgent.cpm)) {
            val bidding = biddingManager
            if (Services.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI",
                    bidding.logTag() + " [" + biddingAgent.networkInfo.identifier + "] Prepare to present")
            }
            val unit = bidding.units.firstOrNull { it.agent() == biddingAgent }
            if (unit != null) {
                // Unbinding the agent from its unit keeps findCachedWinner from returning the same
                // agent twice.
                unit.bindAgent(null, null)
                unit.onAgentTaken()
            }
            return biddingAgent
        }
        if (waterfallAgent != null) {
            val waterfall = waterfallManager
            if (Services.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI",
                    waterfall.logTag() + " [" + waterfallAgent.networkInfo.identifier + "] Prepare to present")
            }
            // For banners, the taken agent's slot gets a new agent that starts loading at once, so
            // the waterfall refills while the taken one is shown.
            if (waterfall.adType == AdType.Banner) {
                val index = waterfall.units.indexOf(waterfallAgent)
                // A negative index means the agent is no longer in the units list; this is only
                // logged and no replacement is loaded.
                if (index < 0) {
                    Log.println(Log.WARN, "CAS.AI",
                        waterfall.logTag() + " [" + waterfallAgent.networkInfo.identifier +
                                "] Try Free detached agent from waterfall")
                } else {
                    waterfall.createAgent(index, Services.networks.findAdapter(waterfallAgent.networkInfo.networkName()))
                    waterfall.loadUnit(waterfall.units[index])
                }
            }
            return waterfallAgent
        }
        return null
    }

    /**
     * Stops every timer, detaches the manager, disposes bidder ads and destroys waterfall units.
     * Used when copyWith replaces this slot.
     */
    fun cancelAll() {
        retryTimer?.cancel()
        retryTimer = null
        manager = null
        val bidding = biddingManager
        bidding.loadTimer.cancel()
        val request = bidding.flowTask
        if (request != null) {
            // The running flow loses its manager reference and is dropped, so the next requestAd
            // would start a new one.
            request.managerRef.ref = null
            bidding.flowTask = null
        }
        for (unit in bidding.units) {
            unit.disposeAd()
        }
        val waterfall = waterfallManager
        waterfall.requestQueue.cancel()
        for (unit in waterfall.units) {
            if (unit is InterstitialAd) {
                unit.manager = null
                AdErrors.destroyUnit(unit)
            }
        }
        // Putting unitIndex at the end makes processResults treat the waterfall as finished.
        waterfall.unitIndex = waterfall.units.size
    }


    override val adType: AdType
        get() = type

    override fun adSize(): AdSize? = label

    /**
     * Waterfall unit failures reach the unit listener as event state 0.
     */
    override fun onUnitFailed(unit: MediationUnit) {
        notifyUnitEvent(unit, 0)
    }

    /**
     * Held weakly so attached views can be collected; collected entries are pruned in
     * presentViews.
     */
    private val views = ArrayList<WeakReference<BannerView>>()

    /**
     * Attaches a banner view of this size: it gets the ready ad at once while banners are enabled,
     * or the next one loaded.
     */
    fun attachView(view: BannerView, current: BannerAdContent?) {
        // Attaching the same view again does not add a second entry.
        if (views.none { it.get() == view }) views.add(WeakReference(view))
        // While the manager disables this ad type, no agent is taken, and the view waits for a
        // later load.
        val agent = if (manager?.isEnabled(type) == false) null else takeReadyAgent()
        // An agent identical to the view's current content is not presented again; a new request
        // is made instead.
        if (agent != null && agent != current?.agent) {
            present(view, agent)
            return
        }
        // Resetting from any state other than 4 lets the next processResults or notifyFailed
        // report again. Keeping state 4 lets copyWith still re-request.
        if (state != 4) state = 0
        requestAd()
    }

    private fun present(view: BannerView, agent: InterstitialAd) {
        try {
            view.loadFromAgent(agent, this)
        } catch (e: Throwable) {
            // A view that throws while loading is reported as a unit failure and then receives
            // error code 0.
            onUnitFailed(agent, e)
            view.onAdLoadFailed(AdError(0))
        }
    }

    /**
     * Hands each waiting view (a request outstanding, or shown with no ad and autoload on) a
     * loaded agent, or the manager's last page ad.
     */
    private fun presentViews() {
        views.removeAll { it.get() == null }
        for (view in views.mapNotNull { it.get() }) {
            // A view is served when it is in its loaded state, or when it has no ad loaded or
            // loading, has autoload on and is shown; any other view is skipped.
            if (!view.inLoadedState && (view.isAdLoadedOrLoading() || !view.isAutoloadEnabled() || !view.isShown)) continue
            // Each served view takes its own agent, or a new LastPageAd wrapping the manager's
            // last page ad. When neither exists, the loop stops and the remaining views stay
            // waiting.
            val agent = takeReadyAgent() ?: manager?.lastPageAd?.let { LastPageAd(it, this) } ?: return
            present(view, agent)
        }
    }

    private fun failViews(code: Int) {
        for (view in views.mapNotNull { it.get() }) {
            // Only views in their loaded state hear about the failure.
            if (view.inLoadedState) view.onAdLoadFailed(AdError(code))
        }
    }

    companion object {

        /**
         * Runs from the delay set by scheduleLoadedCallback; once the controller is collected,
         * nothing is notified.
         */
        @JvmStatic
        fun onLoadedTimer(weak: WeakReference<AdController>) {
            weak.get()?.notifyLoaded()
        }

        @JvmStatic
        fun onRetryTimer(weak: WeakReference<AdController>) {
            // Runs from scheduleRequest's timer; retryRequest then applies the load-mode check
            // before requesting.
            weak.get()?.apply {
                if (Services.debugMode) {
                    ConsentLog.log(logTag(), ": ", "Automatic request retry $retryCount", Log.DEBUG, "CAS.AI")
                }
                retryRequest()
            }
        }

        @JvmStatic
        fun List<BiddingUnit>.hasNetwork(identifier: String): Boolean {
            return any { it.network == identifier }
        }

    }
}
