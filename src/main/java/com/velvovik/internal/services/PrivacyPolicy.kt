package com.velvovik.internal.services

import android.content.Context
import com.velvovik.mediation.PrivacySettings

/**
 * Keeps the user's GDPR and CCPA choices in the library's preferences.
 */
internal object PrivacyPolicy {

    fun saveStatus(value: Int, key: String) {
        val context = Services.contextService.getContextOrNull() ?: return
        Preferences.getPreferences(context).edit().putInt(key, value).apply()
    }

    fun restore(privacy: PrivacySettings) {
        val preferences = Preferences.getPreferences(Services.contextService.getContext())
        if (privacy.gdprStatus == 0) privacy.gdprStatus = preferences.getInt("privacy_gdpr", 0)
        if (privacy.ccpaStatus == 0) privacy.ccpaStatus = preferences.getInt("privacy_ccpa", 0)
        // Statuses set before the context was attached are stored now
        preferences.edit().putInt("privacy_gdpr", privacy.gdprStatus).putInt("privacy_ccpa", privacy.ccpaStatus).apply()
    }
}
