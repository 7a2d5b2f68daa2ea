package com.velvovik

import ads.AdCallback
import ads.AdImpression
import ads.AdLoadCallback
import ads.AdType
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ShowTest {

    private val events = ArrayList<String>()

    private val callback = object : AdCallback {
        override fun onShown(ad: AdImpression) { events.add("shown ${ad.identifier} ${ad.cpm}") }
        override fun onShowFailed(message: String) { events.add("failed $message") }
        override fun onClicked() { events.add("clicked") }
        override fun onComplete() { events.add("complete") }
        override fun onClosed() { events.add("closed") }
    }

    private val json = TestSupport.configJson(listOf(TestSupport.unit("a", 2.0)), listOf(1.0))

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun showsInterstitialAndReportsItsEvents() {
        val (manager, activity) = TestSupport.manager(json)
        TestSupport.idleUntil { manager.isInterstitialReady() }
        manager.showInterstitial(activity, callback)
        TestSupport.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(listOf("shown a 2.0", "clicked", "closed"), events)
        assertFalse(manager.isShowingAd())
    }

    @Test
    fun showsRewardedToCompletion() {
        val (manager, activity) = TestSupport.manager(json)
        TestSupport.idleUntil { manager.isRewardedReady() }
        manager.showRewardedVideo(activity, callback)
        TestSupport.idle()
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        TestSupport.idle()
        assertEquals(listOf("shown a 2.0", "complete", "closed"), events)
    }
}
