/*
 * Shared consent helpers: a default SharedPreferences held through a weak reference, and a lookup
 * from numeric CMP ids to display labels.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velvovik.internal.services.Services
import java.lang.ref.WeakReference

internal object ConsentUtils {

    var cachedPreferences: WeakReference<SharedPreferences>? = null

    val preferences: SharedPreferences
        get() {
            // Reloads from the application context when the reference is empty or cleared, which
            // needs Services.contextService. Later reads reuse the same object while it is alive.
            var prefs = cachedPreferences?.get()
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(
                    Services.contextService.getContext().applicationContext
                )
                cachedPreferences = WeakReference(prefs)
            }
            return prefs
        }

    fun getCmpName(cmpId: Int): String {
        // Ids missing from the table give "Unknown Id: " plus the number; for example, 999 gives
        // "Unknown Id: 999".
        return when (cmpId) {
            2 -> "SFBX"
            3 -> "Liveramp"
            6 -> "Sourcepoint Dialogue"
            10 -> "Quantcast Choices"
            21 -> "Traffective"
            28 -> "Onetrust / Cookiepro"
            31 -> "Consentmanager"
            35 -> "BurdaForward GmbH"
            76 -> "Sibbo"
            5 -> "Usercentrics"
            7 -> "Didomi"
            90 -> "Commanders Act"
            171 -> "Viber Media"
            300 -> "Google UMP"
            303 -> "Impala"
            306 -> "mobile.de"
            309 -> "Kleinanzeigen"
            318 -> "Seven.One Entertainment"
            348 -> "Outfit7"
            397 -> "Autoscout24"
            123 -> "Iubenda"
            else -> "Unknown Id: $cmpId"
        }
    }
}
