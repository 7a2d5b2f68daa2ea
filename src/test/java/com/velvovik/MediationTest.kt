/*
 * Robolectric tests of the waterfall and of bidding: which interstitial is shown, which win and
 * loss notices the test network records, how silent, timed-out and failing units are passed over,
 * and how adapter initialization times out or waits on a network lock. Units come from
 * TestSupport.unit or from MisbehavingNetwork settings, and notices are read from
 * TestSupport.network as the kind, the code for losses and the price with three decimals.
 */
package com.velvovik

import ads.AdCallback
import ads.AdImpression
import ads.AdLoadCallback
import ads.AdType
import android.os.Looper
import com.velvovik.internal.services.MediationAdapters
import com.velvovik.mediation.MediationListener
import com.velvovik.mediation.NetworkAdapter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediationTest {

    @Before
    fun setUp() = TestSupport.reset()

    /** The identifier of the interstitial the manager shows for [json]. */
    private fun shownUnit(json: String): String {
        val (manager, activity) = TestSupport.manager(json)
        TestSupport.idleUntil { manager.isInterstitialReady() }
        // Stays empty if onShown is never called.
        var shown = ""
        manager.showInterstitial(activity, object : AdCallback {
            override fun onShown(ad: AdImpression) { shown = ad.identifier }
        })
        TestSupport.idle()
        return shown
    }

    @Test
    fun waterfallSkipsAFailedUnitAndLoadsTheNext() {
        // Unit a is priced higher but fails to load, so the waterfall must move on and show b.
        val units = listOf(TestSupport.unit("b", 2.0), TestSupport.unit("a", 3.0, fail = true))
        assertEquals("b", shownUnit(TestSupport.configJson(units, listOf(2.0, 3.0))))
    }

    @Test
    fun aHigherBidWinsAtTheClearingPriceAboveTheWaterfall() {
        // The bid of 2.0 beats the waterfall unit at 1.0, and it must be cleared at 1.100 rather
        // than its own 2.0, just above the 1.0 it had to beat.
        val units = listOf(TestSupport.unit("bidder", 2.0, bid = true), TestSupport.unit("w", 1.0))
        assertEquals("bidder", shownUnit(TestSupport.configJson(units, listOf(0.0, 1.0), rewarded = emptyList())))
        assertEquals(listOf("win 1.100"), TestSupport.network.notices)
    }

    @Test
    fun anEqualBidLosesToTheWaterfall() {
        // On a tie at 1.0 the waterfall unit must be shown, and the bidder gets loss code 103,
        // lost to the waterfall, at 1.000.
        val units = listOf(TestSupport.unit("bidder", 1.0, bid = true), TestSupport.unit("w", 1.0))
        assertEquals("w", shownUnit(TestSupport.configJson(units, listOf(0.0, 1.0), rewarded = emptyList())))
        assertEquals(listOf("loss 103 1.000"), TestSupport.network.notices)
    }

    @Test
    fun theWinnerClearsAtTheNextBidAndTheLoserIsTold() {
        // high at 3.0 must win and be cleared at low's 2.0, and low must then get code 102 with
        // the winning 3.000; the win notice comes first.
        val units = listOf(TestSupport.unit("low", 2.0, bid = true), TestSupport.unit("high", 3.0, bid = true))
        assertEquals("high", shownUnit(TestSupport.configJson(units, listOf(0.0, 0.0), rewarded = emptyList())))
        assertEquals(listOf("win 2.000", "loss 102 3.000"), TestSupport.network.notices)
    }

    /** A unit of the [MisbehavingNetwork] with its [settings]. */
    private fun misbehaving(id: String, settings: String) = """{"net":"Misbehaving","id":"$id","settings":$settings}"""

    /** The manager for [units] with a 2 s load time-out reports its interstitial loaded within 5 s. */
    private fun assertLoads(floors: List<Double>, vararg units: String) {
        // A single loaded event and no failed event must arrive within five simulated seconds,
        // which leaves room for a unit to run into the 2 s time-out first.
        val (manager, _) = TestSupport.manager(TestSupport.configJson(units.toList(), floors, ",\"loadTimeout\":2000", emptyList()))
        val events = ArrayList<String>()
        manager.getCallbacks().add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { events.add("loaded $type") }
            override fun onAdFailedToLoad(type: AdType, error: String?) { events.add("failed $type") }
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("loaded Interstitial"), events)
    }

    /**
     * Unit a never answers, so after the time-out the waterfall must pass to b, which loads.
     */
    @Test
    fun aTimedOutWaterfallUnitIsPassedForTheNext() =
        assertLoads(listOf(5.0, 1.0), misbehaving("a", """{"silent":true}"""), TestSupport.unit("b", 1.0))

    @Test
    fun silentBiddersCountAsNoBid() {
        // Both bidders would bid 2.0 but never answer, so they must count as no bid and w must
        // load from the waterfall.
        val silent = """{"bid":2.0,"silent":true}"""
        assertLoads(listOf(0.0, 0.0, 1.0), misbehaving("x", silent), misbehaving("y", silent), TestSupport.unit("w", 1.0))
    }

    /**
     * The bid of 4.0 wins, but MisbehavingNetwork ads always fail with No fill, so the
     * interstitial must still load through w.
     */
    @Test
    fun aWonAdThatFailsKeepsItsPenalty() =
        assertLoads(listOf(0.0, 1.0), misbehaving("bidder", """{"bid":4.0}"""), TestSupport.unit("w", 1.0))

    @Test
    fun aUnitWithoutABidThisRoundSetsNoClearingPrice() {
        val units = listOf(TestSupport.unit("x", 2.5, bid = true), TestSupport.unit("y", 3.0, bid = true))
        val (manager, _) = TestSupport.manager(TestSupport.configJson(units, listOf(0.0, 0.0), rewarded = emptyList()))
        TestSupport.idleUntil { manager.isInterstitialReady() }
        manager.refresh()
        TestSupport.idle()
        // The first round clears the 3.0 winner at 2.500 and tells the other unit 102 at 3.000;
        // after refresh the single win at 2.400 must take no clearing price from a unit that has
        // no bid in that round.
        assertEquals(listOf("win 2.500", "loss 102 3.000", "win 2.400"), TestSupport.network.notices)
    }

    /**
     * initMain never reports back, so initialization can only end through its time-out.
     */
    private class SlowAdapter : NetworkAdapter("Slow") {
        override fun initMain() {}
        override fun getVersionAndVerify() = "1"
        override fun getRequiredVersion() = "1"
    }

    @Test
    fun anAdapterInitializationTimesOut() {
        val adapter = SlowAdapter()
        var told = 0
        adapter.initialize(object : MediationListener {
            override fun onMediationInitialized(wrapper: NetworkAdapter) { told++ }
        })
        // After 16 simulated seconds the adapter must be in state 40, and the listener must have
        // been told exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(40, adapter.state)
        assertEquals(1, told)
    }

    @Test
    fun aLockedNetworkWaitsUntilUnlocked() {
        val adapter = TestSupport.network
        adapter.state = 1
        // While the network is locked, initialize must leave the adapter at state 71. After
        // unlocking, a new initialize tells its listener only once the main looper runs, ending at
        // state 0 with no locked networks left.
        adapter.lockInitializeNetwork(adapter.net)
        adapter.initialize()
        assertEquals(71, adapter.state)
        adapter.unlockInitializeNetwork(adapter.net)
        var told = 0
        adapter.initialize(object : MediationListener {
            override fun onMediationInitialized(wrapper: NetworkAdapter) { told++ }
        })
        assertEquals(0, told)
        TestSupport.idle()
        assertEquals(0, adapter.state)
        assertEquals(1, told)
        assertEquals(emptyList<String>(), MediationAdapters.lockedNetworks)
    }
}
