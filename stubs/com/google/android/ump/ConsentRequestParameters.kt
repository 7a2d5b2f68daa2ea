// Stand-in for the Google User Messaging Platform SDK, which is not served here: the parameters
// of a consent info update request.
package com.google.android.ump

class ConsentRequestParameters private constructor(
    val isTagForUnderAgeOfConsent: Boolean,
    val consentDebugSettings: ConsentDebugSettings?
) {

    class Builder {
        private var tagForUnderAgeOfConsent = false
        private var consentDebugSettings: ConsentDebugSettings? = null

        fun setTagForUnderAgeOfConsent(underAgeOfConsent: Boolean): Builder {
            tagForUnderAgeOfConsent = underAgeOfConsent
            return this
        }

        fun setConsentDebugSettings(debugSettings: ConsentDebugSettings?): Builder {
            consentDebugSettings = debugSettings
            return this
        }

        fun build(): ConsentRequestParameters =
            ConsentRequestParameters(tagForUnderAgeOfConsent, consentDebugSettings)
    }
}
