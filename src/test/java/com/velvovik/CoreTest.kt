/*
 * Robolectric tests of shared library services: interval settings locked by the remote
 * configuration, privacy choices kept across resets and passed to networks, vendor consent read
 * from the stored TCF string, repeating and canceled tasks on the main scheduler, reporting of a
 * failing task to trackers, and impression events sent to Firebase and Tenjin. Each test starts
 * from TestSupport.reset.
 */
package com.velvovik

import ads.AdCallback
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import cas.DebugSettings
import com.google.firebase.analytics.FirebaseAnalytics
import com.tenjin.android.TenjinSDK
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.EventTracking
import com.velvovik.sdk.base.MainThreadExecutor
import com.velvovik.sdk.base.ScheduledTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun remoteIntervalsLockTheLocalSettings() {
        val settings = DebugSettings.settings
        // The local 45 holds until a configuration sets bannerRefreshInterval; from then on the
        // remote 20 wins over later local values such as 60.
        settings.setBannerRefreshInterval(45)
        assertEquals(45, settings.getBannerRefreshInterval())
        TestSupport.manager(TestSupport.configJson(emptyList(), emptyList(), ""","bannerRefreshInterval":20"""))
        settings.setBannerRefreshInterval(60)
        assertEquals(20, settings.getBannerRefreshInterval())
    }

    @Test
    fun privacyChoicesAreKeptAcrossStarts() {
        TestSupport.manager(TestSupport.configJson(emptyList(), emptyList()))
        // The status is set once a manager exists and must survive the reset to be read back by
        // the next manager.
        DebugSettings.settings.setGdprStatus(2)
        TestSupport.reset()
        TestSupport.manager(TestSupport.configJson(emptyList(), emptyList()))
        assertEquals(2, DebugSettings.settings.getGdprStatus())
    }

    @Test
    fun aPrivacyChoiceMadeBeforeTheFirstManagerIsKept() {
        // As the test above, except that the choice is made before any manager is built.
        DebugSettings.settings.setGdprStatus(2)
        TestSupport.manager(TestSupport.configJson(emptyList(), emptyList()))
        TestSupport.reset()
        TestSupport.manager(TestSupport.configJson(emptyList(), emptyList()))
        assertEquals(2, DebugSettings.settings.getGdprStatus())
    }

    @Test
    fun networksAreToldOfEachPrivacyChange() {
        // Every privacy setter adds one line of GDPR, CCPA and tagged audience values in that
        // order, so three changes give three cumulative lines: 1 0 0, then 1 2 0, then 1 2 2.
        TestSupport.network.privacyChanges.clear()
        DebugSettings.settings.setGdprStatus(1)
        DebugSettings.settings.setCcpaStatus(2)
        DebugSettings.settings.setTaggedAudience(2)
        assertEquals(listOf("1 0 0", "1 2 0", "1 2 2"), TestSupport.network.privacyChanges)
    }

    @Test
    fun vendorConsentIsReadFromTheStoredTcfString() {
        TestSupport.manager(TestSupport.configJson(emptyList(), emptyList()))
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("IABTCF_VendorConsents", "01").commit()
        // For the stored value "01" vendors 1, 2 and 3 read 2, 1 and 2, so a vendor past the end
        // of the string reads the same as vendor 1.
        assertEquals(listOf(2, 1, 2), (1..3).map { DebugSettings.settings.getVendorConsent(it) })
    }

    /**
     * A task that stays active for left more runs; cancel sets left to 0 so isActive turns false.
     */
    private class Repeating(var left: Int) : ScheduledTask {
        var runs = 0
        override val isActive get() = left > 0
        override fun cancel() { left = 0 }
        override fun setHandler(handler: Handler?) {}
        override fun run() { runs++; left-- }
    }

    @Test
    fun anActiveTaskRunsAgainAfterItsDelayAndACanceledOneNever() {
        val repeating = Repeating(3)
        // With a 100 ms delay and one second of idling, Repeating(3) must run exactly three times
        // and stop when left reaches 0, while the plain task is canceled at once through the
        // handle schedule returns and must never run.
        MainThreadExecutor.scheduler.schedule(100, repeating)
        var plain = 0
        MainThreadExecutor.scheduler.schedule(100) { plain++ }!!.cancel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(3, repeating.runs)
        assertEquals(0, plain)
    }

    @Test
    fun aFailingTaskIsReportedOutsideTestMode() {
        val events = ArrayList<String>()
        // The tracker records the event name and the exception extra of each event it gets.
        EventTracking.trackers.add(object : EventTracking.Tracker {
            override fun logEvent(eventName: String, content: Bundle) { events.add(eventName + " " + content.getString("exception")) }
        })
        // The throwing task must not crash the looper; it is reported as ad_internal_error
        // carrying the exception's class name.
        MainThreadExecutor.post { throw IllegalStateException() }
        TestSupport.idle()
        assertEquals(listOf("ad_internal_error java.lang.IllegalStateException"), events)
    }

    @Test
    fun impressionsReachFirebaseAndTenjinUnlessTheAudienceIsChildren() {
        // Unit a priced at 2.0 is the only interstitial, so the Firebase value of 0.002 is 2.0
        // divided by 1000, while Tenjin gets the revenue 2.0 unchanged.
        val json = TestSupport.configJson(listOf(TestSupport.unit("a", 2.0)), listOf(1.0), ""","tenjinApiKey":"key"""")
        val (manager, activity) = TestSupport.manager(json)
        TestSupport.idleUntil { manager.isInterstitialReady() }
        val firebase = FirebaseAnalytics.getInstance(activity).events
        firebase.clear()
        manager.showInterstitial(activity, object : AdCallback {})
        TestSupport.idle()
        val event = firebase.single { it.first == "ad_impression" }.second
        assertEquals(0.002, event.getDouble("value"), 1e-9)
        assertEquals(2.0, TenjinSDK.getInstance(activity, "key").impressions.last().getDouble("revenue"), 1e-9)
        // With tagged audience 1, a tracked banner impression must send no Firebase event.
        DebugSettings.settings.setTaggedAudience(1)
        firebase.clear()
        Services.trackImpression(com.velvovik.internal.content.AdImpressionData(ads.AdType.Banner, "", "b", null, 0, 1.0), "Banner")
        assertTrue(firebase.isEmpty())
    }
}
