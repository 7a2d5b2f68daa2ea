package com.velvovik

import ads.AdCallback
import ads.AdError
import ads.AdImpression
import ads.AdLoadCallback
import ads.AdLoadListener
import ads.AdSize
import ads.AdType
import ads.AdViewListener
import ads.MediationManager
import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.LinearLayout
import cas.CASBannerView
import cas.DebugSettings
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvovik.internal.services.Preferences
import com.velvovik.mediation.AppOpenAd
import com.velvovik.sdk.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShowTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private val events = ArrayList<String>()

    private val callback = object : AdCallback {
        // Identifier and cpm come from the config unit, so unit "a" at cpm 2.0 records "shown a
        // 2.0".
        override fun onShown(ad: AdImpression) { events.add("shown ${ad.identifier} ${ad.cpm}") }
        override fun onShowFailed(message: String) { events.add("failed $message") }
        override fun onClicked() { events.add("clicked") }
        override fun onComplete() { events.add("complete") }
        override fun onClosed() { events.add("closed") }
    }

    /**
     * One unit "a" at cpm 2.0, a 1.0 floor for every type, and an extra fragment that configJson
     * inserts before the closing brace; it starts with a comma because it follows the rewardedECPM
     * array.
     */
    private val json = TestSupport.configJson(listOf(TestSupport.unit("a", 2.0)), listOf(1.0), ""","appOpenAdUnitId":"app/open"""")

    @Before
    fun setUp() = TestSupport.reset()

    private fun closeDialog(button: Int = DialogInterface.BUTTON_NEGATIVE) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        TestSupport.idle()
    }

    @Test
    fun showsInterstitialAndReportsItsEvents() {
        val (manager, activity) = TestSupport.manager(json)
        // The config is fetched on another thread and loads are posted, so readiness has to be
        // polled.
        TestSupport.idleUntil { manager.isInterstitialReady() }
        manager.showInterstitial(activity, callback)
        TestSupport.idle()
        assertTrue(manager.isShowingAd())
        // The positive button puts "clicked" before "closed"; isShowingAd is expected to be false
        // only once the dialog is gone.
        closeDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("shown a 2.0", "clicked", "closed"), events)
        assertFalse(manager.isShowingAd())
    }

    @Test
    fun showsRewardedToCompletion() {
        val (manager, activity) = TestSupport.manager(json)
        TestSupport.idleUntil { manager.isRewardedReady() }
        manager.showRewardedVideo(activity, callback)
        TestSupport.idle()
        // The negative button records no click, and the rewarded dismissal puts "complete" before
        // "closed".
        closeDialog()
        assertEquals(listOf("shown a 2.0", "complete", "closed"), events)
    }

    @Test
    fun refusesAShowDuringTheIntervalOrWhileAnotherShows() {
        val (manager, activity) = TestSupport.manager(json)
        TestSupport.idleUntil { manager.isInterstitialReady() && manager.isRewardedReady() }
        manager.showInterstitial(activity, callback)
        TestSupport.idle()
        // The interstitial dialog is still open here, so this show is expected to fail at once.
        manager.showRewardedVideo(activity, callback)
        TestSupport.idle()
        closeDialog()
        // This interval starts from the impression just closed, so the next show is expected to
        // fail. TestSupport.reset() does not touch this setting, so it is set back to 0 at the
        // end.
        DebugSettings.settings.setInterstitialInterval(60)
        manager.showInterstitial(activity, callback)
        assertEquals(
            listOf("shown a 2.0", "failed Another fullscreen ad is already shown", "closed",
                "failed Interval between impressions has not yet passed"), events
        )
        DebugSettings.settings.setInterstitialInterval(0)
    }

    @Test
    fun offlineALoadedInterstitialIsNotReadyUntilTheNetworkIsBack() {
        val (manager, activity) = TestSupport.manager(json)
        TestSupport.idleUntil { manager.isInterstitialReady() }
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Kept so the same network can be restored below.
        val network = connectivity.activeNetworkInfo
        // With no active network, the already-loaded interstitial is expected to report not ready,
        // and showing it fails with "No Fill".
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(manager.isInterstitialReady())
        manager.showInterstitial(activity, callback)
        TestSupport.idle()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        assertTrue(manager.isInterstitialReady())
        manager.showInterstitial(activity, callback)
        TestSupport.idle()
        closeDialog()
        assertEquals(listOf("failed No Fill", "shown a 2.0", "closed"), events)
    }

    @Test
    fun aDisabledTypeFailsUntilEnabledAgain() {
        val (manager, activity) = TestSupport.manager(json)
        TestSupport.idleUntil { manager.isInterstitialReady() }
        // Added after the first load, so only loads caused by the steps below are recorded.
        manager.getCallbacks().add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { events.add("loaded $type") }
            override fun onAdFailedToLoad(type: AdType, error: String?) { events.add("load failed $type") }
        })
        manager.setEnabled(AdType.Interstitial, false)
        // Refreshing while the type is disabled is expected to report a load failure. Enabling it
        // before the idle then yields a fresh load.
        manager.refresh()
        manager.showInterstitial(activity, callback)
        manager.setEnabled(AdType.Interstitial, true)
        TestSupport.idle()
        assertEquals(
            listOf("load failed Interstitial", "failed Ad type is disabled or the manager is not initialized", "loaded Interstitial"),
            events
        )
        // The enabled types are persisted, and this expects the stored value after re-enabling.
        assertEquals(7, Preferences.getPreferences(activity).getInt("enabled_types", 0))
    }

    @Test
    fun aBannerViewLoadsPresentsAndReportsClicks() {
        val (manager, activity) = TestSupport.manager(json)
        val view = CASBannerView(activity, manager)
        view.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events.add("loaded") }
            override fun onAdViewClicked(view: CASBannerView) { events.add("clicked") }
            override fun onAdViewPresented(view: CASBannerView, info: AdImpression) { events.add("presented ${info.identifier}") }
        }
        activity.setContentView(view)
        // A child view appears once an ad is presented in the banner.
        TestSupport.idleUntil { view.childCount == 1 }
        view.getChildAt(0).performClick()
        assertEquals(listOf("loaded", "presented a", "clicked"), events)
        // Moving the clock forward 31 seconds is expected to load and present a second ad, which
        // makes five events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        TestSupport.idleUntil { events.size == 5 }
        // Changing the size is expected to load and present once more, which makes seven events.
        view.setSize(AdSize.BOOKEND)
        TestSupport.idleUntil { events.size == 7 }
        assertEquals(listOf("loaded", "presented a", "loaded", "presented a"), events.drop(3))
        // Destroying the view is expected to remove its ad view.
        view.destroy()
        TestSupport.idle()
        assertEquals(0, view.childCount)
    }

    /**
     * Shared by the banner tests below; it records loads and failure codes only.
     */
    private fun bannerView(manager: MediationManager, activity: Activity) = CASBannerView(activity, manager).apply {
        adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events.add("loaded") }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events.add("failed ${error.code}") }
        }
    }

    @Test
    fun aBannerViewGetsNoAdWhileBannersAreOff() {
        val (manager, activity) = TestSupport.manager(json)
        val view = bannerView(manager, activity)
        activity.setContentView(view)
        TestSupport.idleUntil { view.childCount == 1 }
        // Banners are disabled after the first ad. The next load, after 31 seconds, is expected to
        // fail with 1002 and leave the view empty.
        manager.setEnabled(AdType.Banner, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(listOf("loaded", "failed 1002"), events)
        assertEquals(0, view.childCount)
    }

    @Test
    fun aFailedBannerViewGetsTheNextAdLoaded() {
        val (manager, activity) = TestSupport.manager(json)
        val view = bannerView(manager, activity)
        activity.setContentView(view)
        // Disabled before the first idle, so the first load fails and re-enabling is expected to
        // deliver an ad.
        manager.setEnabled(AdType.Banner, false)
        TestSupport.idle()
        manager.setEnabled(AdType.Banner, true)
        TestSupport.idle()
        assertEquals(listOf("failed 1002", "loaded"), events)
        assertEquals(1, view.childCount)
    }

    @Test
    fun twoBannerViewsOfOneSizeBothGetAnAd() {
        val (manager, activity) = TestSupport.manager(json)
        // Both views ask for the same size at the same time, and each is expected to end up with
        // its own ad view.
        val views = List(2) { bannerView(manager, activity) }
        activity.setContentView(LinearLayout(activity).apply { views.forEach(::addView) })
        TestSupport.idle()
        assertEquals(listOf(1, 1), views.map { it.childCount })
    }

    @Test
    fun aBannerSizeComesFromItsLayoutAttribute() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, "bookend").build()
        // Built without a manager, so only the size is read from the attributes.
        assertEquals(AdSize.BOOKEND, CASBannerView(TestSupport.activity(), attrs).getSize())
    }

    @Test
    fun interstitialsLoadAgainAfterARewardedFallback() {
        // The rewarded floor is given separately as -1.0, while banner and interstitial keep 1.0.
        // The test passes only if an interstitial is ready within idleUntil's ten seconds after
        // the rewarded ad closes.
        val (manager, activity) = TestSupport.manager(TestSupport.configJson(listOf(TestSupport.unit("a", 2.0)), listOf(1.0), rewarded = listOf(-1.0)))
        TestSupport.idleUntil { manager.isRewardedReady() }
        manager.showRewardedVideo(activity, callback)
        TestSupport.idle()
        closeDialog()
        TestSupport.idleUntil { manager.isInterstitialReady() }
    }

    @Test
    fun aFullscreenImpressionSendsAdShow() {
        val (manager, activity) = TestSupport.manager(TestSupport.configJson(emptyList(), emptyList()), DebugSettings.buildManager().withDemoMode(true))
        manager.showInterstitial(activity, callback)
        TestSupport.idle()
        assertTrue(FirebaseAnalytics.getInstance(activity).events.any { it.first == "ad_show" })
    }

    @Test
    fun returnToAppShowsAnInterstitialUntilDisabled() {
        // The controller is kept so the test can drive the activity lifecycle.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val (manager, _) = TestSupport.manager(json, activity = controller.get())
        TestSupport.idleUntil { manager.isInterstitialReady() }
        manager.attachCallback(callback)
        // Going to the background and coming back is expected to show the interstitial to the
        // attached callback.
        controller.pause().stop().restart().resume()
        TestSupport.idle()
        closeDialog()
        TestSupport.idleUntil { manager.isInterstitialReady() }
        // The final assertion allows only one shown/closed pair. So neither this rotation, nor the
        // return after reset, nor the return after disableInterstitial may show an ad.
        controller.configurationChange(Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        TestSupport.idle()
        manager.reset()
        controller.pause().stop().restart().resume()
        manager.disableInterstitial()
        controller.pause().stop().restart().resume()
        TestSupport.idle()
        assertEquals(listOf("shown a 2.0", "closed"), events)
    }

    @Test
    fun showsAnAppOpenAd() {
        DebugSettings.settings.setPersonalizedAds(true)
        val (_, activity) = TestSupport.manager(json)
        val ad = AppOpenAd.create("com.example.app")
        ad.setAdListener(callback)
        ad.loadAd(activity, object : AdLoadListener {
            override fun onAdLoaded() { events.add("loaded") }
            override fun onAdFailedToLoad(error: AdError) { events.add("load failed ${error.code}") }
        })
        TestSupport.idleUntil { ad.isReady() }
        ad.show(activity)
        closeDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("loaded", "shown app/open 0.0", "clicked", "closed"), events)
        // An unknown id is expected to fail to load with code 6.
        AppOpenAd.create("unknown").loadAd(activity, object : AdLoadListener {
            override fun onAdLoaded() {}
            override fun onAdFailedToLoad(error: AdError) { events.add("load failed ${error.code}") }
        })
        TestSupport.idle()
        assertEquals("load failed 6", events.last())
    }
}
