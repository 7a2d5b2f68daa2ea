// Stand-in for the Google User Messaging Platform SDK, which is not served here: entry point that
// keeps the process-wide ConsentInformation and builds consent forms.
package com.google.android.ump

import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(formError: FormError)
    }

    @Volatile
    private var consentInformation: ConsentInformation? = null

    @JvmStatic
    fun getConsentInformation(@Suppress("UNUSED_PARAMETER") context: Context): ConsentInformation {
        consentInformation?.let { return it }
        synchronized(this) {
            return consentInformation ?: ConsentInformation().also { consentInformation = it }
        }
    }

    /** Decides on the main looper, from the current consent status, whether a form can be built. */
    @JvmStatic
    fun loadConsentForm(
        context: Context,
        onSuccess: OnConsentFormLoadSuccessListener,
        onFailure: OnConsentFormLoadFailureListener
    ) {
        val info = getConsentInformation(context)
        Handler(Looper.getMainLooper()).post {
            if (info.isConsentFormAvailable) {
                onSuccess.onConsentFormLoadSuccess(ConsentForm(info))
            } else {
                onFailure.onConsentFormLoadFailure(
                    FormError(FormError.ErrorCode.INVALID_OPERATION, "No available form can be built.")
                )
            }
        }
    }
}
