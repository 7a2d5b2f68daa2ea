package com.velvovik.mediation

import com.velvovik.internal.services.MediationAdapters
import com.velvovik.internal.services.PrivacyPolicy

/**
 * The user's privacy state. Statuses: GDPR 0 undefined, 1 accepted, 2 denied; CCPA 0 undefined,
 * 1 opted out of sale, 2 in sale; audience 0 undefined, 1 children, 2 not children.
 * [regulation] is "gdpr" or "ccpa" where the configuration says one applies.
 */
class PrivacySettings {
    var gdprStatus = 0
        set(value) { field = value; notifyAdapters() }
    var ccpaStatus = 0
        set(value) { field = value; notifyAdapters() }
    var taggedAudience = 0
        set(value) { field = value; notifyAdapters() }
    var regulation: String? = null
    var flowMode = 0

    fun isConsentRequired() = regulation == "gdpr"

    fun isCcpaApplied() = ccpaStatus != 0

    /**
     * The stored answer for the regulation in force, in the dialog's terms (1 accepted, 2 declined):
     * CCPA 1 (opted out of sale) reads as declined, 2 as accepted.
     */
    val status: Int
        get() = if (regulation == "ccpa") (3 - ccpaStatus) % 3 else gdprStatus

    private fun notifyAdapters() {
        for (adapter in MediationAdapters.adapterMap.values) adapter?.onUserPrivacyChanged(this)
    }

    /**
     * Turns a consent dialog's answer (1 accepted, 2 declined) into the stored choice and the
     * flow's "obtained" code; other codes pass unchanged.
     */
    fun convertStatus(code: Int): Int {
        if (code != 1 && code != 2) return code
        if (regulation == "ccpa") {
            ccpaStatus = 3 - code
            PrivacyPolicy.saveStatus(ccpaStatus, "privacy_ccpa")
        } else {
            gdprStatus = code
            PrivacyPolicy.saveStatus(gdprStatus, "privacy_gdpr")
        }
        return 3
    }
}
