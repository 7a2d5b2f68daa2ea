// Stand-in for the Google User Messaging Platform SDK, which is not served here: the consent state
// of this process. An update decides the status from the debug geography of the request (EEA
// requires consent, anything else does not); without an active network it fails with an internet
// error. Results are posted on the main looper.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

class ConsentInformation internal constructor() {

    object ConsentStatus {
        const val UNKNOWN = 0
        const val REQUIRED = 1
        const val NOT_REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    @Volatile
    var consentStatus: Int = ConsentStatus.UNKNOWN
        internal set

    val isConsentFormAvailable: Boolean
        get() = consentStatus.let { it == ConsentStatus.REQUIRED || it == ConsentStatus.OBTAINED }

    /**
     * The new status is applied on the main looper, right before the success listener is called.
     * [onFailure] gets INTERNET_ERROR when the device has no active network.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val debug = params.consentDebugSettings
        val geography = debug?.debugGeography ?: GEOGRAPHY_DISABLED
        val forceTesting = debug?.isForceTesting ?: false
        Handler(Looper.getMainLooper()).post {
            @Suppress("DEPRECATION")
            if (connectivity.activeNetworkInfo?.isConnected != true) {
                onFailure.onConsentInfoUpdateFailure(FormError(FormError.ErrorCode.INTERNET_ERROR, "No internet connection."))
                return@post
            }
            consentStatus = when (geography) {
                GEOGRAPHY_EEA ->
                    if (consentStatus == ConsentStatus.OBTAINED && !forceTesting) ConsentStatus.OBTAINED
                    else ConsentStatus.REQUIRED
                // Not EEA, disabled, or an unknown value: no consent is needed.
                else -> ConsentStatus.NOT_REQUIRED
            }
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }
}

private const val GEOGRAPHY_DISABLED = 0
private const val GEOGRAPHY_EEA = 1
