/*
 * Robolectric tests of the consent flow that check which status codes a ConsentFlow's dismiss
 * listener receives. Each test resets the shared state and builds a flow that does not present
 * itself. It then either calls show with a debug geography or lets a manager built from a test
 * configuration run the library's own dialog. After that it idles the main looper and clicks
 * dialog buttons, and some tests read the stored GDPR or CCPA status back from Services.consent.
 */
package com.velvovik

import android.app.Activity
import android.net.ConnectivityManager
import android.view.View
import cas.DebugSettings
import com.velvovik.internal.services.Services
import com.velvovik.sdk.android.R
import flow.ConsentFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    private val codes = ArrayList<Int>()

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * The geography goes into maxRetries, the debug geography (0 disabled, 1 EEA, 2 not EEA), and
     * any nonzero geography also sets visible to force the form, so the default 0 leaves both off;
     * every code reaches codes in the order it arrives.
     */
    private fun flow(activity: Activity?, geography: Int = 0) = ConsentFlow(false).also {
        it.activity = activity
        it.maxRetries = geography
        it.visible = geography != 0
        it.dismissListener = ConsentFlow.DismissListener { code -> codes.add(code) }
    }

    @Test
    fun googleFormObtainsConsentInTheEea() {
        flow(TestSupport.activity(), geography = 1).show()
        TestSupport.idle()
        // In the EEA the form is accepted through the positive button of the latest alert dialog,
        // which must yield exactly one OBTAINED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(listOf(ConsentFlow.OBTAINED), codes)
    }

    @Test
    fun googleFormIsNotRequiredOutsideTheEea() {
        flow(TestSupport.activity(), geography = 2).show()
        TestSupport.idle()
        // No click is made: with geography 2 the listener already has NOT_REQUIRED after idling.
        assertEquals(listOf(ConsentFlow.NOT_REQUIRED), codes)
    }

    @Test
    fun theLibraryDialogRunsAfterTheConfigurationAndKeepsTheAnswer() {
        val flow = flow(null).also { it.autoPresent = true }
        // consentMode 1 with a gdpr policy lets the automatic flow open the library dialog after
        // the configuration; accepting it must report OBTAINED and store gdprStatus 1.
        val json = TestSupport.configJson(emptyList(), emptyList(), ""","consentMode":1,"privacyPolicy":"gdpr"""")
        TestSupport.manager(json, cas.DebugSettings.buildManager().withFlow(flow))
        TestSupport.idle()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.consent_accept)!!.performClick()
        TestSupport.idle()
        assertEquals(listOf(ConsentFlow.OBTAINED), codes)
        assertEquals(1, Services.consent.gdprStatus)
    }

    @Test
    fun aSkippedFlowIsUnavailableWhereConsentIsRequired() {
        val flow = flow(null).also { it.autoPresent = true }
        // With consentMode 0 and a gdpr policy the automatic flow reports UNAVAILABLE without any
        // dialog being clicked.
        val json = TestSupport.configJson(emptyList(), emptyList(), ""","consentMode":0,"privacyPolicy":"gdpr"""")
        TestSupport.manager(json, cas.DebugSettings.buildManager().withFlow(flow))
        TestSupport.idle()
        assertEquals(listOf(ConsentFlow.UNAVAILABLE), codes)
    }

    @Test
    fun failsWithoutAUsableActivityAndWhileAnotherFlowShows() {
        // A destroyed activity must give CONTEXT_INVALID. Of the two flows then shown back to back
        // on a live activity, the second must get FLOW_STILL_SHOWING while the first is open;
        // codes after the first two are not checked.
        flow(Robolectric.buildActivity(Activity::class.java).setup().destroy().get()).show()
        TestSupport.idle()
        val activity = TestSupport.activity()
        flow(activity, geography = 1).show()
        flow(activity, geography = 1).show()
        TestSupport.idle()
        assertEquals(listOf(ConsentFlow.CONTEXT_INVALID, ConsentFlow.FLOW_STILL_SHOWING), codes.take(2))
    }

    @Test
    fun anAutomaticFlowWaitsForAnActivityWhenBuiltWithTheApplication() {
        val json = TestSupport.configJson(emptyList(), emptyList(), ""","consentMode":1,"privacyPolicy":"gdpr"""")
        // The manager is built with the Application instead of an Activity, and the server stays
        // open until the consent manager has a platform; the dialog can only be clicked after
        // TestSupport.activity creates an activity.
        TestSupport.server(json).use { server ->
            DebugSettings.buildManager().withCasId("com.example.app").withCustomSetting("config_url", server.url)
                .withFlow(flow(null).also { it.autoPresent = true }).build(RuntimeEnvironment.getApplication())
            TestSupport.idleUntil { Services.consentManager.platform != null }
        }
        TestSupport.activity()
        TestSupport.idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.consent_accept)!!.performClick()
        TestSupport.idle()
        assertEquals(listOf(ConsentFlow.OBTAINED), codes)
        assertEquals(1, Services.consent.gdprStatus)
    }

    @Test
    fun theLibraryDialogAsksInACcpaRegionAndKeepsTheOptOut() {
        // GDPR status is set first, and the ccpa policy then makes the library dialog ask;
        // declining must still report OBTAINED and store ccpaStatus 1.
        DebugSettings.settings.setGdprStatus(1)
        val json = TestSupport.configJson(emptyList(), emptyList(), ""","consentMode":1,"privacyPolicy":"ccpa"""")
        val (_, activity) = TestSupport.manager(json, DebugSettings.buildManager().withFlow(flow(null).also { it.autoPresent = true }))
        TestSupport.idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.consent_decline)!!.performClick()
        TestSupport.idle()
        // A later manual show on the same activity must report OBTAINED a second time.
        flow(activity).show()
        TestSupport.idle()
        assertEquals(listOf(ConsentFlow.OBTAINED, ConsentFlow.OBTAINED), codes)
        assertEquals(1, Services.consent.ccpaStatus)
    }

    @Test
    fun theLibraryDialogHasNoTitle() {
        TestSupport.manager(TestSupport.configJson(emptyList(), emptyList(), ""","consentMode":1,"privacyPolicy":"gdpr""""))
        TestSupport.idle()
        // The library dialog must have no platform title view.
        assertNull(ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.title))
    }

    @Test
    fun googleFormReportsNoInternetWithoutANetwork() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network info the device looks offline, so showing the form must report
        // NO_INTERNET.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        flow(TestSupport.activity(), geography = 1).show()
        TestSupport.idle()
        assertEquals(listOf(ConsentFlow.NO_INTERNET), codes)
    }
}
