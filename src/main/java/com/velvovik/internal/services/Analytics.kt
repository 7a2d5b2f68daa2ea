package com.velvovik.internal.services

import android.os.Bundle
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.impl.FirebaseEventTracker
import com.velvovik.internal.impl.TenjinAnalytics
import com.velvovik.sdk.base.AnalyticsEvents
import com.velvovik.sdk.base.EventTracking

/**
 * Analytics settings of the session and the events sent through the [EventTracking] trackers.
 * Bits of [flags]: 1 fullscreen, 2 banner and 4 last page ad events; 8 marks test mode.
 */
internal class Analytics {

    var flags = 4

    /** Share of sessions whose impressions are reported. */
    var sampleRate = 1f

    val tenjin: TenjinAnalytics? by lazy {
        if (AdErrors.findClass("com.tenjin.android.TenjinSDK") != null) TenjinAnalytics() else null
    }

    /**
     * Registers the Firebase tracker when Firebase Analytics is in the app and events are on.
     */
    fun onSettingsChanged() {
        if (flags != 0 && AdErrors.findClass("com.google.firebase.analytics.FirebaseAnalytics") != null &&
            EventTracking.trackers.none { it is FirebaseEventTracker }
        ) {
            EventTracking.trackers.add(FirebaseEventTracker())
        }
    }

    fun sendEvent(name: String, content: Bundle) {
        for (tracker in EventTracking.trackers.toList()) {
            try {
                tracker.logEvent(name, content)
            } catch (e: Throwable) {
                Log.w("CAS.AI", "Analytics event $name failed: $e")
            }
        }
    }

    fun reportInternalException(e: Throwable, source: String) {
        val bundle = Bundle()
        bundle.putString("source", source)
        bundle.putString("exception", e.javaClass.name)
        sendEvent(AnalyticsEvents.EVENT_INTERNAL_ERROR, bundle)
    }
}
