/*
 * Parses a manager's configuration JSON into fields and uses defaults for missing keys: -1 for the
 * three intervals, reduceRate and consentMode, 4 for analyticsFlags, true for mediationEnabled,
 * and 0 for the other numbers. Each entry of networks becomes a MediationInfo that keeps its net,
 * id, level and the whole JSON object. The account fields are vars so that copyAccount can fill
 * them from another config: mergeFrom fills only the absent ones, and checkToTestMode overwrites
 * them all.
 */
package com.velvovik.internal

import com.velvovik.mediation.MediationInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * The remote configuration of a manager: its networks with their floors per ad type, intervals,
 * targeting, privacy and analytics settings.
 */
internal class ServerConfig(json: JSONObject) {

    /**
     * An empty configuration: no networks, empty floor arrays and every default value.
     */
    constructor() : this(JSONObject())

    val networks: List<MediationInfo>
    val bannerECPM = floats(json.optJSONArray("bannerECPM"))
    val interstitialECPM = floats(json.optJSONArray("interstitialECPM"))
    val rewardedECPM = floats(json.optJSONArray("rewardedECPM"))
    val mediationEnabled = json.optBoolean("mediationEnabled", true)
    val endlessPsvTarget = json.optInt("endlessPsvTarget")
    val loadTimeout = json.optInt("loadTimeout")
    val bannerRefreshInterval = json.optInt("bannerRefreshInterval", -1)
    val interstitialInterval = json.optInt("interstitialInterval", -1)
    val trialAdFreeInterval = json.optInt("trialAdFreeInterval", -1)
    val userId = string(json, "userId")
    val region = string(json, "region")
    /**
     * as? Int keeps the value only if the JSON holds an integer, so a year given as a string or a
     * decimal becomes null.
     */
    val yearOfBirth = json.opt("yearOfBirth") as? Int
    val gender = json.opt("gender") as? Int
    val age = strings(json.optJSONArray("age"))
    val interests = strings(json.optJSONArray("interests"))
    val iapKeywords = strings(json.optJSONArray("iapKeywords"))
    val analyticsFlags = json.optInt("analyticsFlags", 4)
    val reduceRate = json.optInt("reduceRate", -1)
    val waterfall = string(json, "waterfall")

    /** Seconds the cached copy stays fresh enough to skip the request. */
    val cacheTime = json.optLong("cacheTime")
    var countryCode = string(json, "countryCode")
    var countryISO = string(json, "countryISO")
    var privacyPolicy = string(json, "privacyPolicy")
    var consentFlags = json.optInt("consentFlags")
    var consentMode = json.optInt("consentMode", -1)
    var tenjinApiKey = string(json, "tenjinApiKey")
    var adMobAppId = string(json, "adMobAppId")
    var appOpenAdUnitId = string(json, "appOpenAdUnitId")

    /** Read from the cache and still fresh. */
    var isCached = false
    var isAvailable = false

    init {
        val list = ArrayList<MediationInfo>()
        val array = json.optJSONArray("networks")
        if (array != null) {
            for (i in 0 until array.length()) {
                // getJSONObject throws when an entry is not an object, and the whole parse fails;
                // a missing net or id becomes "" and a missing level becomes 0.
                val unit = array.getJSONObject(i)
                list.add(MediationInfo(unit.optString("net"), unit.optString("id"), unit.optInt("level"), unit))
            }
        }
        networks = list
    }

    /**
     * Fills the account fields this configuration lacks from [other].
     */
    fun mergeFrom(other: ServerConfig) = copyAccount(other, false)

    /**
     * In test mode the test networks stay and the account fields come from the server.
     */
    fun checkToTestMode(other: ServerConfig) = copyAccount(other, true)

    private fun copyAccount(other: ServerConfig, replace: Boolean) {
        if (replace || countryCode == null) countryCode = other.countryCode
        if (replace || countryISO == null) countryISO = other.countryISO
        if (replace || privacyPolicy == null) privacyPolicy = other.privacyPolicy
        // consentFlags counts 0 as absent and consentMode counts any negative value as absent,
        // which matches their parse defaults.
        if (replace || consentFlags == 0) consentFlags = other.consentFlags
        if (replace || consentMode < 0) consentMode = other.consentMode
        if (replace || tenjinApiKey == null) tenjinApiKey = other.tenjinApiKey
        if (replace || adMobAppId == null) adMobAppId = other.adMobAppId
        if (replace || appOpenAdUnitId == null) appOpenAdUnitId = other.appOpenAdUnitId
    }

    private companion object {
        /**
         * Returns null for a missing key or a JSON null; otherwise optString gives the text of the
         * value, so 12 becomes "12".
         */
        fun string(json: JSONObject, key: String): String? =
            if (json.isNull(key)) null else json.optString(key)

        /**
         * Entries that are not numbers become -1, so [1.5,"x"] gives [1.5, -1.0]; a missing array
         * gives an empty one, and array!! is then never reached.
         */
        fun floats(array: JSONArray?): FloatArray =
            FloatArray(array?.length() ?: 0) { array!!.optDouble(it, -1.0).toFloat() }

        /**
         * Returns null when the array is missing, so absent stays distinct from empty; entries
         * that are not strings become their text.
         */
        fun strings(array: JSONArray?): List<String>? =
            array?.let { a -> List(a.length()) { a.optString(it) } }
    }
}
