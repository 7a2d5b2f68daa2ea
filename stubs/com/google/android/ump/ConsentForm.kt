// Stand-in for the Google User Messaging Platform SDK, which is not served here: a consent form
// shown as a plain AlertDialog; either answer marks consent as obtained.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper

class ConsentForm internal constructor(private val consentInformation: ConsentInformation) {

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }

    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        if (activity.isFinishing || activity.isDestroyed) {
            Handler(Looper.getMainLooper()).post {
                listener.onConsentFormDismissed(
                    FormError(FormError.ErrorCode.INVALID_OPERATION, "Activity is destroyed.")
                )
            }
            return
        }
        val onChoice = { consentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED }
        AlertDialog.Builder(activity)
            .setMessage("This app asks for your consent to use your data")
            .setPositiveButton("Consent") { _, _ -> onChoice() }
            .setNegativeButton("Do not consent") { _, _ -> onChoice() }
            .setOnDismissListener { listener.onConsentFormDismissed(null) }
            .show()
    }
}
