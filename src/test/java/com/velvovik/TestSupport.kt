/*
 * Shared fixtures for the tests. They reset the library's process-wide state, build activities,
 * config JSON and managers, and pump the main looper. manager() writes the JSON to a temp file,
 * serves it with ConfigServer and builds a manager pointed at that server. It then waits for the
 * init listener, and the server closes when manager() returns. Because of that order, the config
 * must be fetched before init completes.
 */
package com.velvovik

import android.app.Activity
import ads.MediationManager
import android.os.Looper
import cas.DebugSettings
import com.velvovik.internal.consent.ConsentUtils
import com.velvovik.internal.content.AdShowRequest
import com.velvovik.internal.services.MediationAdapters
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.EventTracking
import com.velvovik.stubs.ConfigServer
import com.velvovik.stubs.StandInNetworkAdapter
import flow.ConsentFlow
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The library keeps process-wide state, as an app's process would; each test starts it anew.
 */
object TestSupport {

    val network: StandInNetworkAdapter
        get() = MediationAdapters.findAdapter("") as StandInNetworkAdapter

    fun reset() {
        Services.initFlags = 0
        // testMode is not reachable as a property, so it is cleared through reflection.
        Services::class.java.getDeclaredField("testMode").apply { isAccessible = true }.setBoolean(Services, false)
        Services.managers.clear()
        Services.returnToAppAd = null
        Services.customSettings = emptyMap()
        Services.debugMode = true
        Services.loadTimeout = 15000
        Services.consent.apply { gdprStatus = 0; ccpaStatus = 0; taggedAudience = 0; regulation = null }
        Services.consentManager.apply { platform = null; status = 2; currentFlow = ConsentFlow() }
        Services.analytics.flags = 4
        DebugSettings.defaultManager = null
        AdShowRequest.current = null
        AdShowRequest.lastShown.set(0)
        EventTracking.trackers.clear()
        network.notices.clear()
        ConsentUtils.cachedPreferences = null
    }

    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Runs the main looper until [done], while background work (the config request) goes on. */
    fun idleUntil(done: () -> Boolean) {
        // Ten-second deadline. done is checked again right after each idle, so a finished wait
        // returns without sleeping, while the 10 ms sleep gives the background work time to run.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("Timed out")
            Thread.sleep(10)
        }
    }

    /** A network unit of the stand-in network. */
    fun unit(id: String, cpm: Double, bid: Boolean = false, fail: Boolean = false) =
        """{"net":"","id":"$id","settings":{"cpm":$cpm,"bid":$bid,"fail":$fail}}"""

    /**
     * For example, unit("a", 2.0) with floors [1.0] gives
     * {"networks":[{"net":"","id":"a","settings":{"cpm":2.0,"bid":false,"fail":false}}],"bannerECPM":[1.0],"interstitialECPM":[1.0],"rewardedECPM":[1.0]}.
     * The list's toString supplies the brackets.
     */
    fun configJson(units: List<String>, floors: List<Double>, extra: String = "", rewarded: List<Double> = floors) =
        """{"networks":[${units.joinToString()}],"bannerECPM":$floors,"interstitialECPM":$floors,"rewardedECPM":$rewarded$extra}"""

    /** A manager initialized from [json], with the activity it was built on. */
    fun manager(
        json: String,
        builder: DebugSettings.Builder = DebugSettings.buildManager(),
        activity: Activity = activity()
    ): Pair<MediationManager, Activity> {
        server(json).use { server ->
            var done = false
            // The init listener only sets done, and idleUntil waits on it before use closes the
            // server.
            val manager = builder.withCasId("com.example.app")
                .withCustomSetting("config_url", server.url)
                .withListener { done = true }
                .build(activity)
            idleUntil { done }
            return manager to activity
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun server(json: String): ConfigServer {
        // ConfigServer reads the file again on each request, and the file is deleted when the JVM
        // exits.
        val file = File.createTempFile("config", ".json")
        file.deleteOnExit()
        file.writeText(json)
        return ConfigServer(file)
    }
}
