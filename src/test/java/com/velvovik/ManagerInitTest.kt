package com.velvovik

import ads.InitialConfiguration
import cas.DebugSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagerInitTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun initializesFromTheServer() {
        TestSupport.server(TestSupport.configJson(listOf(TestSupport.unit("a", 1.0)), listOf(1.0), ""","countryCode":"DE"""")).use { server ->
            var result: InitialConfiguration? = null
            val manager = DebugSettings.buildManager()
                .withCasId("com.example.app")
                .withCustomSetting("config_url", server.url)
                .withListener { result = it }
                .build(TestSupport.activity())
            TestSupport.idleUntil { result != null }
            assertNull(result!!.message)
            assertEquals("DE", result!!.countryCode)
            assertTrue(manager.isInitialized())
            assertTrue(server.requests.single().contains("com.example.app"))
        }
    }
}
