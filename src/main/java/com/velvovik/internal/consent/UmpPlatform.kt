/*
 * Runs the consent flow through the Google User Messaging Platform. start requests a consent info
 * update; on success loaded is set and present decides from the status and form availability
 * whether to finish at once or load and show the form. Dismissal and every failure callback lead
 * to finish. handleError maps FormError codes to result codes, or hands over to the GDPR dialog
 * through upgrade for certain messages.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.Services
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import cas.DebugSettings

internal class UmpPlatform(context: Context) : ConsentPlatform(),
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentForm.OnConsentFormDismissedListener {

    /**
     * A form that loaded while no usable activity existed is kept here, so a later present shows
     * it without loading again.
     */
    var consentForm: ConsentForm? = null
    val consentInfo: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)
    var requestPending = false

    override fun start() {
        if (requestPending) return
        // A null here means getActivity already finished with 12.
        val activity = getActivity() ?: return
        val params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(
                        Services.consent.taggedAudience == 1
                )
        val devices = DebugSettings.settings.getTestDeviceIds()
        // Debug settings are attached only when forceShow is set or test device ids exist.
        if (forceShow || devices.isNotEmpty()) {
            val debug = ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(debugGeography)
                    .setForceTesting(forceShow)
            for (hashedId in devices) {
                debug.addTestDeviceHashedId(hashedId)
            }
            params.setConsentDebugSettings(debug.build())
        }
        // Set before the request, so a rerun of start while the answer is pending returns early.
        // Both info-update callbacks clear it.
        requestPending = true
        consentInfo.requestConsentInfoUpdate(activity, params.build(), this, this)
    }

    override fun present() {
        // Checked in order: not required gives 4, no form gives 5, already obtained and not
        // requested gives 3, and anything else shows a form.
        val status = consentInfo.consentStatus
        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            finish(4)
            return
        }
        if (!consentInfo.isConsentFormAvailable) {
            finish(5)
            return
        }
        // When requested is true, the form is shown again even if consent was already obtained.
        if (!requested && status == ConsentInformation.ConsentStatus.OBTAINED) {
            finish(3)
            return
        }
        consentForm?.let { form ->
            val activity = getActivity() ?: return
            // Cleared before show, so the same form object is never shown twice.
            consentForm = null
            if (Services.debugMode)
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
            form.show(activity, this)
            return
        }

        UserMessagingPlatform.loadConsentForm(
            Services.contextService.getContext(), this, this
        )
    }

    override fun onConsentFormDismissed(formError: FormError?) {
        // Obtained consent counts as success even with an error. requested is cleared so that a
        // rerun finishes with 3 instead of showing the form again.
        if (consentInfo.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (formError != null)
                ConsentLog.log("Consent Flow", ": ", "Dismissed with error: ${formError.message}", Log.ERROR, "CAS.AI")

            requested = false
            finish(3)
            return
        }

        // Neither obtained nor errored ends as 4, the "not required" result.
        if (formError == null) {
            finish(4)
            return
        }

        handleError(formError)
    }

    override fun onConsentFormLoadFailure(formError: FormError) {
        handleError(formError)
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        // Stored first, so if getActivity rejects the activity, a later present can still show
        // this form.
        consentForm = form
        val activity = getActivity() ?: return
        consentForm = null
        if (Services.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
        form.show(activity, this)
    }

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        requestPending = false
        handleError(formError)
    }

    override fun onConsentInfoUpdateSuccess() {
        requestPending = false
        // loaded makes later runs go straight to present.
        loaded = true
        present()
    }

    fun handleError(formError: FormError) {
        ConsentLog.log("Consent Flow", ": ", formError.message, Log.ERROR, "CAS.AI")
        // Example: INTERNET_ERROR and TIME_OUT give 11, which finish may retry. INVALID_OPERATION
        // with "Activity is destroyed." gives 12. "Invalid response from server" under
        // INTERNAL_ERROR or "Publisher misconfiguration: " under INVALID_OPERATION calls upgrade
        // and skips finish. Everything else gives 10.
        val code = when (formError.errorCode) {
            FormError.ErrorCode.INTERNAL_ERROR -> {
                if (formError.message.contains("Invalid response from server")) {
                    upgrade()
                    return
                }
                10
            }
            FormError.ErrorCode.INTERNET_ERROR -> 11
            FormError.ErrorCode.INVALID_OPERATION -> {
                if (formError.message == "Activity is destroyed.") 12
                else if (formError.message.contains("Publisher misconfiguration: ")) {
                    upgrade()
                    return
                } else 10
            }
            FormError.ErrorCode.TIME_OUT -> 11
            else -> 10
        }
        finish(code)
    }
}
