// Stand-in for the Firebase Analytics SDK, which is not served here: one instance per process that
// records every logged event (name and a copy of its parameters) in [events].
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {

    /** Logged events in order, as (name, copy of the parameters); null parameters are recorded as an empty Bundle. */
    val events: MutableList<Pair<String, Bundle>> = Collections.synchronizedList(ArrayList())

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to (if (params != null) Bundle(params) else Bundle()))
    }

    companion object {
        @Volatile
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): FirebaseAnalytics {
            instance?.let { return it }
            synchronized(this) {
                return instance ?: FirebaseAnalytics().also { instance = it }
            }
        }
    }
}
