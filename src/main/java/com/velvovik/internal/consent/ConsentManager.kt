/*
 * Runs one consent flow at a time. startFlow picks a platform, the Google UMP one when status is 2
 * and its class loads or the simple GDPR dialog otherwise, copies the ConsentFlow settings onto
 * it, stores it in platform and posts it to the main thread. The platform ends by calling
 * completeFlow, which clears platform and then, on the main thread, converts the code, stores it
 * in resultStatus and reports it. applyConfig takes the server consent mode and may start the
 * waiting currentFlow automatically.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.NamedComponent
import com.velvovik.internal.ServerConfig
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.MainThreadExecutor
import flow.ConsentFlow

internal class ConsentManager : NamedComponent {

    /**
     * Non-null while a flow runs. startFlow answers a second flow with 13 while it is set, and
     * ConsentPlatform entry points do nothing once it no longer points to their instance.
     */
    var platform: ConsentPlatform? = null
    /**
     * Set when a platform starts or an automatic presentation is queued, and cleared by
     * completeFlow and applyStatus.
     */
    var automaticShown = false
    /**
     * Holds a flow that waits for server config. applyConfig consumes it and startFlow clears it,
     * so the flow is picked up at most once.
     */
    var currentFlow: ConsentFlow? = ConsentFlow()

    // 2: Google UMP when included, 1: Simple GDPR platform, 0: the flow is skipped
    var status = 2

    /**
     * Last reported result. It starts at 3 and is written by applyStatus, or directly to 5 or 4
     * when the flow is skipped.
     */
    var resultStatus: Int = 3
        private set

    override val name: String
        get() = "Consent Flow"

    /**
     * Example: in debug mode, code 11 logs "Status: no internet connection", and unlisted codes
     * such as 2 log as failed internal. With a null listener, only the log happens.
     */
    fun reportResult(code: Int, listener: ConsentFlow.DismissListener?) {
        if (Services.debugMode) {
            ConsentLog.log(
                "Consent Flow", ": ",
                "Status: " + when (code) {
                    3 -> "obtained"
                    4 -> "not required"
                    5 -> "unavailable"
                    11 -> "no internet connection"

                    10 -> "failed internal"
                    12 -> "failed without UI Context"
                    13 -> "failed due to another dialog already shown"
                    else -> "failed internal"
                },
                Log.DEBUG, "CAS.AI"
            )
        }
        if (listener == null) return
        // The listener runs later on the main thread through notifyDismissed, which catches
        // anything it throws.
        MainThreadExecutor.post {
            notifyDismissed(listener, code, this)
        }
    }

    fun completeFlow(code: Int, listener: ConsentFlow.DismissListener?) {
        // Cleared first, so later finish, run or upgrade calls from the old platform no longer
        // match manager.platform and are ignored.
        this.platform = null
        automaticShown = false
        MainThreadExecutor.execute {
            applyStatus(code, this, listener)
        }
    }

    fun startFlow(
        flow: ConsentFlow,
        requested: Boolean,
        isAutomaticPresent: Boolean
    ) {
        // A flow started directly no longer waits for applyConfig.
        this.currentFlow = null
        // Only one platform may run. The new flow's listener gets 13 and the running platform is
        // left untouched.
        if (platform != null) {
            reportResult(13, flow.dismissListener)
            return
        }
        // Mode 0 shows no UI. The result is 5 when Services.consent reports consent as required,
        // else 4.
        if (status == 0) {
            completeFlow(5, null)
            resultStatus = if (Services.consent.isConsentRequired()) {
                5
            } else {
                4
            }
            reportResult(resultStatus, flow.dismissListener)
            return
        }
        // Checks the lowest bit of initFlags. With initFlags 6 (6 and 1 is 0) and an activity in
        // the flow, showFlow attaches a context built from that activity and re-enters startFlow
        // on the main thread. With initFlags 7, or no activity, the code falls through.
        if ((Services.initFlags and 1) != 1) {
            val activity = flow.activity
            if (activity != null) {
                MainThreadExecutor.execute {
                    showFlow(activity, flow, requested, isAutomaticPresent)
                }
                return
            }
        }

        val context = Services.contextService.getContextOrNull()
        // Without a context neither platform can be built, so the flow ends with 12.
        if (context == null) {
            completeFlow(12, null)
            reportResult(12, flow.dismissListener)
            return
        }

        var platform: ConsentPlatform? = null
        if (status == 2) {
            // The UMP class is looked up by name before construction, so the GDPR dialog is used
            // when the class is absent or the constructor throws.
            if (AdErrors.findClass("com.google.android.ump.UserMessagingPlatform") != null) {
                if (Services.debugMode)
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Google User Messaging platform")
                try {
                    platform = UmpPlatform(context)
                } catch (e: Exception) {
                    Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Failed: $e")
                }
            }
            if (platform == null && Services.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Google User Messaging platform not included in build")
        }
        if (platform == null) {
            if (Services.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Simple GDPR platform")
            platform = GdprDialogFlow()
        }

        platform.requested = requested
        platform.activity = flow.activity
        platform.flowCallback = flow.dismissListener
        platform.privacyPolicyUrl = flow.tag
        platform.debugGeography = flow.maxRetries
        platform.forceShow = flow.visible
        // An automatic presentation gets 3 retries for code 11 and keeps the default autoDismiss
        // of true. Otherwise autoDismiss is true only when the flow has no activity, so code 12
        // leaves the flow waiting instead of failing.
        if (isAutomaticPresent) {
            platform.retryCount = 3
        } else {
            platform.autoDismiss = flow.activity == null
        }
        this.platform = platform
        automaticShown = true
        // The platform is a Runnable whose run calls start or present.
        MainThreadExecutor.post(platform)
    }

    fun applyConfig(data: ServerConfig) {
        val status = data.consentMode
        // A negative consentMode keeps the current status.
        if (status > -1) {
            this.status = status
        }
        val flow = currentFlow ?: return
        currentFlow = null
        if (!flow.autoPresent) return

        if (this.status == 0) {
            resultStatus = if (Services.consent.isConsentRequired()) {
                5
            } else {
                4
            }
            reportResult(resultStatus, flow.dismissListener)
            return
        }

        if (Services.shouldAutoPresent()) {
            flow.autoPresent = true
        }

        if (Services.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Presented automatically")

        // Queued rather than run inline; startFlow then runs with requested false and
        // isAutomaticPresent true.
        automaticShown = true
        MainThreadExecutor.post {
            showFlowAutomatically(this, flow)
        }
    }

    companion object {
        private fun notifyDismissed(
            listener: ConsentFlow.DismissListener,
            code: Int,
            manager: ConsentManager
        ) {
            try {
                listener.onDismissed(code)
            } catch (e: Throwable) {
                Log.e("CAS.AI", "Consent Flow on dismiss listener error: ${e.javaClass.name}", e)
            }
        }

        private fun applyStatus(
            code: Int,
            manager: ConsentManager,
            listener: ConsentFlow.DismissListener?
        ) {
            // The listener receives the converted status, not the raw platform code.
            val status = Services.consent.convertStatus(code)
            manager.resultStatus = status
            manager.automaticShown = false

            manager.reportResult(status, listener)

            if (!Services.hasActiveManagers()) {
                AdErrors.logDetails(Services.loaderInfo)
            }
        }

        private fun showFlow(activity: Activity, flow: ConsentFlow, requested: Boolean, isAutomaticPresent: Boolean) {
            if ((Services.initFlags and 1) != 1) {
                // Attaches a context built from the given activity before startFlow looks up
                // Services.contextService.
                Services.attachContext(Services.createContextService(activity))
            }
            val manager = Services.consentManager
            manager.startFlow(flow, requested, isAutomaticPresent)
        }

        private fun showFlowAutomatically(manager: ConsentManager, flow: ConsentFlow) {
            manager.startFlow(flow, requested = false, isAutomaticPresent = true)
        }
    }

}
