/*
 * Runs ExampleActivity under Robolectric: it puts the demo configuration into the app's meta-data
 * under testMediationData, creates the activity, then calls each ad method in turn. Each show is
 * followed by closeAd and each other step by idle, so posted main-thread work finishes before the
 * next step begins. The consent flow ends with a click on the positive button of the latest
 * dialog.
 */
package com.velvovik.example

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Runs [ExampleActivity] under Robolectric as a user would: `mvn test -Dtest=ExampleMain`.
 * The demo configuration, which an app puts in its manifest's meta-data, names the stand-in
 * network with one unit per format.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {

    private val config = """{"networks":[{"net":"","id":"demo-unit","settings":{"cpm":1.5}}],
        "bannerECPM":[1.0],"interstitialECPM":[1.0],"rewardedECPM":[1.0],"appOpenAdUnitId":"demo/app-open"}"""

    /**
     * Runs every task queued on the main looper, which Robolectric's paused looper does not run on
     * its own.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun closeAd() {
        idle()
        // Clicks the negative button of the latest dialog, or dismisses the dialog when it has no
        // such button; if there is no dialog, nothing happens.
        ShadowAlertDialog.getLatestAlertDialog()?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
            ?: ShadowAlertDialog.getLatestAlertDialog()?.dismiss()
        idle()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("testMediationData", config) }
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idle()
        activity.showInterstitial()
        closeAd()
        activity.showRewarded()
        closeAd()
        activity.loadAppOpenAd()
        idle()
        activity.showAppOpenAd()
        closeAd()
        activity.askConsent()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }
}
