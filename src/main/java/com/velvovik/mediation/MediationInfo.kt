package com.velvovik.mediation

import ads.AdSize
import org.json.JSONObject

/**
 * One network unit of the configuration: its network, identifier, priority level and the
 * remote settings the adapter reads. [pendingData] is its raw entry, kept until initialization.
 */
class MediationInfo(
    private val network: String?,
    identifier: String?,
    private val level: Int,
    @JvmField var pendingData: JSONObject? = null
) {
    val identifier: String = identifier ?: ""
    private val settings: JSONObject = pendingData?.optJSONObject("settings") ?: JSONObject()
    var isUsed = false
        private set

    fun networkName(): String = network ?: ""

    fun priorityLevel(): Int = level

    /** The adapter's key: the network name. */
    fun key(): String = networkName()

    fun remoteSettings(): JSONObject = settings

    fun markUsed() {
        isUsed = true
    }

    /**
     * A remote field, preferring its size-specific form "name_WxH". With [override] the default
     * wins; [invert] flips a "0"/"1" flag.
     */
    fun findField(name: String, defValue: Int, adSize: AdSize?, override: Boolean, invert: Boolean): String {
        var value = if (override) "" else adSize?.let { settings.optString(name + "_" + it.width + "x" + it.height) }.orEmpty()
        if (value.isEmpty() && !override) value = settings.optString(name)
        if (value.isEmpty()) value = defValue.toString()
        return if (invert && (value == "0" || value == "1")) (if (value == "1") "0" else "1") else value
    }
}
