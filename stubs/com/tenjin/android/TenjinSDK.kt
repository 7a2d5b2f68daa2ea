// Stand-in for the Tenjin SDK, which is not served here: one instance per process, kept in the
// static field tenjinSDK, that records named events and ad impression payloads.
package com.tenjin.android

import android.content.Context
import org.json.JSONObject
import java.util.Collections

class TenjinSDK private constructor(@JvmField val apiKey: String) {

    /** Events given to [eventWithNameAndValue], in order, as (name, value). */
    val events: MutableList<Pair<String, String>> = Collections.synchronizedList(ArrayList())

    /** Copies of the payloads given to [eventAdImpressionCAS], in order. */
    val impressions: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())

    fun eventWithNameAndValue(name: String, value: String) {
        events.add(name to value)
    }

    fun eventAdImpressionCAS(json: JSONObject) {
        impressions.add(JSONObject(json.toString()))
    }

    companion object {
        /** The one instance, set by the first [getInstance] call. */
        @Volatile
        @JvmField
        var tenjinSDK: TenjinSDK? = null

        /** Returns the one instance; the api key of the first call is kept. */
        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context, apiKey: String): TenjinSDK {
            tenjinSDK?.let { return it }
            synchronized(this) {
                return tenjinSDK ?: TenjinSDK(apiKey).also { tenjinSDK = it }
            }
        }
    }
}
