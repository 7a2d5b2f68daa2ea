/*
 * Base for consent UIs that ConsentManager runs one at a time. run calls start until loaded is set
 * and present after that. Subclasses end through finish, which retries, waits or hands the code to
 * completeFlow. Every entry point first checks that the manager's platform is still this instance,
 * so a replaced or completed platform does nothing. upgrade swaps a failing non-GDPR platform for
 * the simple GDPR dialog with the same settings.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.AdShowRequest
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.MainThreadExecutor
import flow.ConsentFlow

internal abstract class ConsentPlatform : Runnable {

    @JvmField
    var activity: Activity? = null
    var flowCallback: ConsentFlow.DismissListener? = null

    @JvmField
    var loaded = false
    var autoDismiss = true
    var privacyPolicyUrl: String? = null
    var requested = false
    var forceShow = false
    var debugGeography = 1
    var retryCount = 0

    /**
     * Falls back to the context service's activity. Each rejection (none, no window, destroyed, or
     * a fullscreen ad showing) finishes with 12 and returns null, so callers just return. An
     * accepted activity is cached for later calls.
     */
    fun getActivity(): Activity? {
        var activity = activity
        if (activity == null) {
            activity = Services.contextService.getActivityOrNull()
        }
        if (activity == null) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is null")
            finish(12)
            return null
        }
        if (activity.window == null) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity with null windows is passed in.")
            finish(12)
            return null
        }
        if (activity.isDestroyed) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is destroyed")
            finish(12)
            return null
        }
        if (AdShowRequest.current != null ||
            activity.javaClass.name == "com.google.android.gms.ads.AdActivity"
        ) {
            Log.println(Log.WARN, "CAS.AI", "Consent Flow: Fullscreen Ad is visible")
            finish(12)
            return null
        }
        this.activity = activity
        return activity
    }

    open fun finish(code: Int) {
        val manager = Services.consentManager
        // A stale or replaced platform must not complete the manager's current flow.
        if (manager.platform != this) return

        // No internet connection: try again later while retries remain
        if (code == 11 && retryCount > 0) {
            // Example: retryCount 3 allows three reruns one second apart; a fourth 11 completes
            // the flow.
            retryCount--
            MainThreadExecutor.postDelayed(1000, this)
            return
        }
        // No UI context: wait for an activity instead of completing the flow
        if (autoDismiss && code == 12) {
            // manager.platform stays set, so new flows get 13 until a later run finishes this one.
            this.activity = null
            return
        }
        manager.completeFlow(code, flowCallback)
        activity = null
        flowCallback = null
    }

    fun upgrade() {
        val manager = Services.consentManager
        if (manager.platform != this) return
        // The GDPR dialog has no fallback, so it completes with 10.
        if (this is GdprDialogFlow) {
            manager.completeFlow(10, flowCallback)
            return
        }
        // Status 1 makes later startFlow calls skip UMP.
        manager.status = 1
        if (Services.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Simple GDPR platform")

        val platform = GdprDialogFlow()
        platform.flowCallback = flowCallback
        platform.activity = activity
        platform.privacyPolicyUrl = privacyPolicyUrl
        platform.autoDismiss = autoDismiss

        platform.requested = requested
        platform.forceShow = forceShow
        platform.debugGeography = debugGeography
        platform.retryCount = retryCount

        // Registered before running, so the old instance's pending callbacks become no-ops. The
        // new platform has loaded false, so run calls start.
        manager.platform = platform
        platform.run()
    }

    abstract fun start()
    abstract fun present()

    override fun run() {
        if (Services.consentManager.platform != this) return
        if (loaded) {
            present()
        } else {
            start()
        }
    }
}
