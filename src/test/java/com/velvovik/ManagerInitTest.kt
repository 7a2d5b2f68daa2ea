/*
 * Robolectric tests of building a manager from the configuration server, from a fresh cached
 * configuration, with the server gone, in demo mode, without an ID, while a live manager exists
 * and in a process other than the main one. The builder's listener stores the InitialConfiguration
 * in result, whose message is null on success.
 */
package com.velvovik

import ads.InitialConfiguration
import android.os.Bundle
import cas.DebugSettings
import com.velvovik.internal.ConfigStorage
import com.velvovik.internal.ServerConfig
import com.velvovik.internal.impl.InvalidManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class ManagerInitTest {

    private var result: InitialConfiguration? = null
    /**
     * One interstitial unit and the country DE, which a successful start reports back as
     * countryCode.
     */
    private val json = TestSupport.configJson(listOf(TestSupport.unit("a", 1.0)), listOf(1.0), ""","countryCode":"DE"""")

    @Before
    fun setUp() = TestSupport.reset()

    private fun builder() = DebugSettings.buildManager().withListener { result = it }

    @Test
    fun initializesFromTheServer() {
        // config_url points the manager at the local server; exactly one request must be made, and
        // it must carry the CAS ID.
        TestSupport.server(json).use { server ->
            val manager = builder().withCasId("com.example.app")
                .withCustomSetting("config_url", server.url)
                .build(TestSupport.activity())
            TestSupport.idleUntil { result != null }
            assertNull(result!!.message)
            assertEquals("DE", result!!.countryCode)
            assertTrue(manager.isInitialized())
            assertTrue(server.requests.single().contains("com.example.app"))
        }
    }

    @Test
    fun initializesFromAFreshCacheWithoutARequest() {
        val app = RuntimeEnvironment.getApplication()
        // Dropping the closing brace lets cacheTime 3600 be appended, so the saved copy is fresh
        // and the server, which serves only an empty object, must get no request.
        val cached = json.dropLast(1) + ""","cacheTime":3600}"""
        ConfigStorage.save(app, "config_com.example.app", cached, ServerConfig(JSONObject(cached)))
        TestSupport.server("{}").use { server ->
            builder().withCasId("com.example.app").withCustomSetting("config_url", server.url).build(TestSupport.activity())
            TestSupport.idleUntil { result != null }
            assertEquals("DE", result!!.countryCode)
            assertTrue(server.requests.isEmpty())
        }
    }

    @Test
    fun reportsConnectionFailureWhenTheServerIsGone() {
        // The server is closed as soon as its URL is read, so the request fails and the listener
        // must get Connection failed with the manager left uninitialized.
        val url = TestSupport.server("{}").use { it.url }
        val manager = builder().withCasId("com.example.app").withCustomSetting("config_url", url).build(TestSupport.activity())
        TestSupport.idleUntil { result != null }
        assertEquals("Connection failed", result!!.message)
        assertFalse(manager.isInitialized())
    }

    @Test
    fun demoModeInitializesFromTheTestMetaData() {
        val app = RuntimeEnvironment.getApplication()
        // Demo mode takes the configuration from the testMediationData meta-data; the manager ID
        // must then be demo and test mode on.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("testMediationData", json) }
        val manager = builder().withDemoMode(true).build(TestSupport.activity())
        TestSupport.idleUntil { result != null && manager.isInterstitialReady() }
        assertEquals("demo", manager.getManagerId())
        assertTrue(manager.isTestMode())
        assertEquals("DE", result!!.countryCode)
    }

    @Test
    fun anEmptyIdFailsWithTheListenerAndThrowsWithout() {
        // Without a CAS ID the build returns an InvalidManager and tells the listener Not
        // registered ID, while the same build with no listener throws a RuntimeException.
        val manager = builder().build(TestSupport.activity())
        assertTrue(manager is InvalidManager)
        assertEquals("Not registered ID", result!!.message)
        val error = runCatching { DebugSettings.buildManager().build(TestSupport.activity()) }.exceptionOrNull()
        assertTrue(error is RuntimeException)
    }

    @Test
    fun aLiveManagerIsReusedAndTellsLateListeners() {
        val (manager, activity) = TestSupport.manager(json)
        // A second build with the same ID must return the same manager and still hand a successful
        // result to the new listener.
        val again = builder().withCasId("com.example.app").build(activity)
        assertSame(manager, again)
        assertNull(result!!.message)
    }

    @Test
    fun aSecondProcessGetsAnInvalidManager() {
        // A process named like the package plus a suffix is not the main process, so the build
        // must give an InvalidManager and never call the listener.
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().packageName + ":remote")
        val manager = builder().withCasId("com.example.app").build(TestSupport.activity())
        assertTrue(manager is InvalidManager)
        assertNull(result)
    }
}
