/*
 * Stores the last configuration JSON for each key in private SharedPreferences, next to an expiry
 * time, and reads a default configuration from assets. save sets the expiry to now plus cacheTime
 * seconds. load parses the stored JSON and sets isCached while the expiry is still ahead; it
 * returns null when nothing is stored or parsing fails.
 */
package com.velvovik.internal

import ads.MediationManager
import android.content.Context
import org.json.JSONObject

/**
 * The last configuration received for each cache key, and the default one an app may ship as the
 * asset "<key>.json".
 */
internal object ConfigStorage {

    private const val FILE = "com.velvovik.ads.config"

    fun load(context: Context, key: String): ServerConfig? {
        val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val json = preferences.getString(key, null) ?: return null
        return try {
            ServerConfig(JSONObject(json)).also {
                // A missing expiry reads as 0, so the config is still returned but is never
                // counted as fresh.
                it.isCached = System.currentTimeMillis() < preferences.getLong("$key.expires", 0L)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e, "Read cached config: ", "CAS.AI", e)
            null
        }
    }

    fun remove(context: Context, key: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(key).remove("$key.expires").apply()
    }

    fun loadFallback(context: Context, key: String): ServerConfig? = try {
        context.assets.open("$key.json").bufferedReader().use { ServerConfig(JSONObject(it.readText())) }
    } catch (e: Throwable) {
        null
    }

    fun save(context: Context, key: String, json: String, config: ServerConfig) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(key, json)
            .putLong("$key.expires", System.currentTimeMillis() + config.cacheTime * 1000L)
            .apply()
    }
}

/**
 * For the manager id example the key is config_example.
 */
internal fun configCacheKey(manager: MediationManager): String = "config_" + manager.getManagerId()
