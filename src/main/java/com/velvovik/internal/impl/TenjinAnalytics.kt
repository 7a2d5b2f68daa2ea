/*
 * Reports ad impressions to the Tenjin SDK through reflection, so the SDK class is looked up only
 * when an impression is sent. The instance comes from getInstance with apiKey when a key is set,
 * or otherwise from the SDK's static tenjinSDK field. The instance and event method are cached for
 * later calls.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.Services
import org.json.JSONObject
import java.lang.reflect.Method

class TenjinAnalytics {

    var apiKey: String? = null

    var tenjinInstance: Any? = null
    var impressionMethod: Method? = null

    fun sendImpression(
        source: String,
        format: String,
        unitName: String,
        creativeId: String?,
        networkFormat: Int,
        revenueInUSD: Double
    ) {
        var instance = tenjinInstance
        if (instance == null) {
            // Throws ClassNotFoundException to the caller when the SDK class is absent. Nothing is
            // cached then, so the next call tries again.
            val classTenjin = Class.forName("com.tenjin.android.TenjinSDK")

            if (apiKey != null) {
                tenjinInstance = classTenjin.getMethod("getInstance", Context::class.java, String::class.java)
                    .invoke(null, Services.contextService.getContext(), apiKey)!!
            } else {
                val field = classTenjin.getDeclaredField("tenjinSDK")
                field.isAccessible = true
                tenjinInstance = field.get(null)
                field.isAccessible = false
            }

            // Without an instance the event method stays unresolved, and the lookup repeats on the
            // next impression.
            if (tenjinInstance == null) {
                Log.w("CAS.AI", "Tenjin SDK instance not available")
            } else {
                classTenjin.getMethod(
                    "eventWithNameAndValue", String::class.java, String::class.java
                )

                impressionMethod =
                    classTenjin.getMethod("eventAdImpressionCAS", JSONObject::class.java)
                try {
                    if (Services.debugMode) {
                        val field = classTenjin.getDeclaredField("apiKey")
                        field.isAccessible = true
                        val key = field.get(tenjinInstance)
                        // Only the tail of the key is logged
                        val maskedKey = if (key != null) "****" + key.toString().takeLast(4) else "null"
                        Log.d("CAS.AI", "Tenjin analytics linked with API key: $maskedKey")
                    }
                } catch (e: Throwable) {
                    if (Services.debugMode)
                        Log.v("CAS.AI", "Tenjin API key read failed: $e")
                }
            }
            instance = tenjinInstance
        }

        if (instance == null) return
        val method: Method = impressionMethod ?: return
        // Revenue is multiplied by 1000, so 0.002 USD is sent as 2.0. networkFormat 0, 1 and 2 map
        // to floor, bid and undisclosed, and any other value to none.
        val payload = JSONObject().put("ad_unit_id", unitName)
            .put("creative_id", creativeId)
            .put("network_name", source)
            .put("revenue", 1000 * revenueInUSD)
            .put(
                "revenue_precision", when (networkFormat) {
                    0 -> "floor"
                    1 -> "bid"
                    2 -> "undisclosed"
                    else -> "none"
                }
            ).put("format", format.lowercase())
            .put("ad_revenue_currency", "USD")
        // Reflection errors from this call propagate to the caller.
        method.invoke(instance, payload)
        if (Services.debugMode) {
            Log.d("CAS.AI", "Analytics impression log to Tenjin")
        }
    }
}
