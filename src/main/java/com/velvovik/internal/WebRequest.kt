/*
 * Requests a manager's configuration over HTTP and passes the result to AdsManagerImpl.applyConfig
 * on the main thread. Without a prior sendBody call the request is a GET; with it, a POST with a
 * JSON body. run reads the builder once and does the network work on a new thread. A successful
 * response is parsed, saved through ConfigStorage and applied with a null message.
 */
package com.velvovik.internal

import android.content.Context
import cas.DebugSettings
import com.velvovik.internal.impl.AdsManagerImpl
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.MainThreadExecutor
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Fetches the manager's configuration on a background thread, caches it and applies it on the
 * main thread; when the server cannot be reached, the cached one is applied as "Connection
 * failed". The address is the custom setting "config_url" when the app gives one.
 */
internal class WebRequest(private val context: Context, private val manager: AdsManagerImpl) : Runnable {

    class Builder(var url: String) {
        var body: String? = null

        /** Opens [url] instead. */
        fun redirect(url: String) {
            this.url = url
        }

        /** Drops the body: the request becomes a GET. */
        fun removeBody() {
            body = null
        }
    }

    class Connection(@JvmField var builder: Builder?)

    /**
     * The config_url custom setting is read when this WebRequest is constructed, not when it runs.
     */
    val connection = Connection(Builder(Services.customSettings["config_url"] ?: DEFAULT_URL))

    /**
     * The body is a JSON object with id, types, app, bundle and sdk; a null version leaves out
     * app, because JSONObject.put with null removes the key.
     */
    fun sendBody(context: Context, managerId: String, types: Int, version: String?) {
        connection.builder?.body = JSONObject()
            .put("id", managerId)
            .put("types", types)
            .put("app", version)
            .put("bundle", context.packageName)
            .put("sdk", DebugSettings.getVersion())
            .toString()
    }

    override fun run() {
        // When the builder is null, run does nothing.
        val builder = connection.builder ?: return
        Thread({ fetch(builder) }, "CAS.AI config").start()
    }

    private fun fetch(builder: Builder) {
        val key = configCacheKey(manager)
        try {
            val http = URL(builder.url).openConnection() as HttpURLConnection
            // initTimeout is in seconds, so 5 gives 5000 ms for both the connect and the read
            // timeout.
            http.connectTimeout = Services.initTimeout * 1000
            http.readTimeout = Services.initTimeout * 1000
            val body = builder.body
            if (body != null) {
                http.requestMethod = "POST"
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/json")
                http.outputStream.use { it.write(body.toByteArray()) }
            }
            // Any status other than 200 jumps to the catch block, so it is handled like an
            // unreachable server or bad JSON.
            if (http.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${http.responseCode}")
            val json = http.inputStream.bufferedReader().use { it.readText() }
            val config = ServerConfig(JSONObject(json))
            // Saved before the config is posted to the main thread, so the cache holds the exact
            // text the config was built from, with an expiry taken from its cacheTime.
            ConfigStorage.save(context, key, json, config)
            MainThreadExecutor.post { manager.applyConfig(config, null) }
        } catch (e: Throwable) {
            ErrorReporter.report(e, "Initialization request failed: ", "CAS.AI", e)
            // Read on the background thread; an expired entry is still returned with isCached
            // false, and when nothing is stored applyConfig receives null.
            val cached = ConfigStorage.load(context, key)
            MainThreadExecutor.post { manager.applyConfig(cached, "Connection failed") }
        }
    }

    companion object {
        private const val DEFAULT_URL = "https://promo.studio.example/Scr/config.php"

        fun hash(value: String): String =
            MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
