package com.velvovik

import ads.AdCallback
import ads.AdImpression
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
        var shown = ""
        manager.showInterstitial(activity, object : AdCallback {
            override fun onShown(ad: AdImpression) { shown = ad.identifier }
        })
        TestSupport.idle()
        return shown
    }

    @Test
    fun waterfallSkipsAFailedUnitAndLoadsTheNext() {
        val units = listOf(TestSupport.unit("b", 2.0), TestSupport.unit("a", 3.0, fail = true))
        assertEquals("b", shownUnit(TestSupport.configJson(units, listOf(2.0, 3.0))))
    }

    @Test
    fun aHigherBidWinsAtTheClearingPriceAboveTheWaterfall() {
        val units = listOf(TestSupport.unit("bidder", 2.0, bid = true), TestSupport.unit("w", 1.0))
        assertEquals("bidder", shownUnit(TestSupport.configJson(units, listOf(0.0, 1.0), rewarded = emptyList())))
        assertEquals(listOf("win 1.100"), TestSupport.network.notices)
    }

    @Test
    fun anEqualBidLosesToTheWaterfall() {
        val units = listOf(TestSupport.unit("bidder", 1.0, bid = true), TestSupport.unit("w", 1.0))
        assertEquals("w", shownUnit(TestSupport.configJson(units, listOf(0.0, 1.0), rewarded = emptyList())))
        assertEquals(listOf("loss 103 1.000"), TestSupport.network.notices)
    }

    @Test
    fun theWinnerClearsAtTheNextBidAndTheLoserIsTold() {
        val units = listOf(TestSupport.unit("low", 2.0, bid = true), TestSupport.unit("high", 3.0, bid = true))
        assertEquals("high", shownUnit(TestSupport.configJson(units, listOf(0.0, 0.0), rewarded = emptyList())))
        assertEquals(listOf("win 2.000", "loss 102 3.000"), TestSupport.network.notices)
    }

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(40, adapter.state)
        assertEquals(1, told)
    }

    @Test
    fun aLockedNetworkWaitsUntilUnlocked() {
        val adapter = TestSupport.network
        adapter.state = 1
        adapter.lockInitializeNetwork(adapter.net)
        adapter.initialize()
        assertEquals(71, adapter.state)
        adapter.unlockInitializeNetwork(adapter.net)
        TestSupport.idle()
        assertEquals(0, adapter.state)
        assertEquals(emptyList<String>(), MediationAdapters.lockedNetworks)
    }
}
