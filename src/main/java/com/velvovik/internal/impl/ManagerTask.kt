/*
 * Carries a queued command for an ads manager as a byte action code with up to two untyped
 * arguments, and runs it when executed as a Runnable or Callable. run() dispatches on the code to
 * present banners, request and show full-screen ads, toggle ad types, manage the shared
 * return-to-app ad, and perform initialization. call() handles only listener notification after
 * initialization. The payload and extra casts must match the action, or a ClassCastException is
 * thrown. Initialization picks a configuration from test metadata, cache or an empty one, then
 * sends a remote request unless the test or cache branch returns early.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.util.Log
import ads.AdCallback
import ads.AdType
import ads.InitListener
import ads.PageAd
import com.velvovik.internal.ConfigStorage
import com.velvovik.internal.ErrorReporter
import com.velvovik.internal.ServerConfig
import com.velvovik.internal.WebRequest
import com.velvovik.internal.adaptive
import com.velvovik.internal.configCacheKey
import com.velvovik.internal.content.BannerAdContent
import com.velvovik.internal.content.AdShowRequest
import com.velvovik.internal.mediation.AdController
import com.velvovik.internal.services.Preferences
import com.velvovik.internal.services.ReturnToAppAd
import com.velvovik.internal.services.Services
import org.json.JSONObject
import java.util.concurrent.Callable

/**
 * The meaning of payload and extra depends on action; for example, banner presentation expects a
 * BannerView payload and optionally a BannerAdContent extra.
 */
internal class ManagerTask(
    @JvmField val manager: AdsManagerImpl,
    @JvmField val action: Byte,
    @JvmField val payload: Any? = null,
    @JvmField val extra: Any? = null
) : Runnable, Callable<Unit> {

    /**
     * Codes with no branch here, including TASK_NOTIFY_INIT_LISTENERS, do nothing in run().
     */
    override fun run() {
        when (action) {
            TASK_PRESENT_BANNER -> {
                val view = payload as BannerView
                val activity = extra as? BannerAdContent
                // Loaders are keyed by banner size, so every view of the same size is attached to
                // one shared AdController rather than getting its own.
                var loader = manager.pendingLoaders.get(view.getSize())
                if (loader != null) {
                    loader.attachView(view, activity)
                } else {
                    loader = AdController(
                        AdType.Banner,
                        manager.config,
                        if (manager.initialized) manager.config.bannerECPM else FloatArray(0),
                        view.getSize()
                    )
                    loader.manager = manager
                    if (manager.initialized) {
                        Preferences.putSize(
                            Preferences.getPreferences(Services.contextService.getContext()),
                            view.getSize().adaptive()
                        )
                    }
                    // Registering the loader is what lets a later enable of banner ads reach it
                    // through pendingLoaders.
                    manager.pendingLoaders.put(view.getSize(), loader)
                    loader.attachView(view, activity)
                }
            }

            TASK_REQUEST_INTERSTITIAL -> {
                val loader = manager.interstitialGroup
                // The state is reset to 0 before each request unless it is already 4, in which
                // case it is left as is.
                if (loader.state != 4) {
                    loader.state = 0
                }
                loader.requestAd()
            }

            TASK_REQUEST_REWARDED -> {
                val loader = manager.rewardedGroup
                if (loader.state != 4) {
                    loader.state = 0
                }
                loader.requestAd()
            }

            TASK_SHOW_REQUEST -> {
                val request = payload as AdShowRequest
                // The show path requires an Activity in extra; any other value fails the cast.
                val activity = extra as Activity
                request.show(activity)
            }

            TASK_SET_ENABLED_TYPE -> {
                val adType = payload as AdType
                val enabled = extra as Boolean
                // Each type is one bit of enabledTypes. For example, with enabledTypes 1, enabling
                // mask 2 gives 1 or 2 = 3, and disabling it again gives 3 and inv(2) = 1.
                val flag = adType.mask
                if (enabled) {
                    manager.enabledTypes = manager.enabledTypes or flag
                    Preferences.putEnabledTypes(
                        Preferences.getPreferences(Services.contextService.getContext()),
                        manager.enabledTypes
                    )
                    // Type flags: 1 banner, 2 interstitial, 4 rewarded
                    when (flag) {
                        // Enabling banners asks every pending loader, one per size, to request
                        // again.
                        1 -> {
                            for (loader in manager.pendingLoaders.values) {
                                loader.requestAd()
                            }
                        }

                        2 -> manager.interstitialGroup.retryRequest()
                        4 -> manager.rewardedGroup.retryRequest()
                    }
                } else {
                    manager.enabledTypes =
                        manager.enabledTypes and flag.inv()
                }
            }

            TASK_SHOW_RETURN_TO_APP_AD -> {
                // Assigning here replaces any return-to-app ad already held by Services, whichever
                // manager created it.
                Services.returnToAppAd =
                    ReturnToAppAd(manager, payload as AdCallback)
            }

            TASK_DESTROY_RETURN_TO_APP_AD -> {
                val returnToAppAd = Services.returnToAppAd
                if (returnToAppAd != null) {
                    // The ad is cleared only if its manager reference is gone or points to this
                    // manager, so one manager cannot remove another manager's return-to-app ad.
                    val currentManager = returnToAppAd.managerRef.ref?.get()
                    if (currentManager == null || currentManager == manager) {
                        if (Services.debugMode) {
                            Log.d("CAS.AI", "Destroy Return to App Ad")
                        }
                        Services.returnToAppAd = null
                    }
                }
            }

            TASK_SKIP_RETURN_TO_APP_NEXT -> {
                val returnToAppAd = Services.returnToAppAd
                if (returnToAppAd != null) {
                    // The skip flag is set on the current instance only; with no return-to-app ad
                    // this task has no effect.
                    returnToAppAd.skipNext = true
                    if (Services.debugMode) {
                        Log.d("CAS.AI", "The next 'Return to App' ad will be skip")
                    }
                }
            }

            TASK_INIT_COMPLETE -> manager.onInitComplete()
            TASK_INIT_ADS_MANAGER -> {
                val builder = payload as AdManagerBuilder
                // The builder is checked against the manager before managerId is read for the
                // cache key and the request.
                Services.checkManagerId(builder, manager)
                val managerId = manager.managerId
                val context = Services.contextService.getContext().applicationContext
                val cacheKey = configCacheKey(manager)
                // The primary cache entry is tried first; the fallback store is read only when the
                // primary returns null.
                val cachedConfig = ConfigStorage.load(
                    context, cacheKey
                ) ?: ConfigStorage.loadFallback(context, cacheKey)
                // In test mode the configuration comes from the "testMediationData" metadata
                // string. A missing, empty or unreadable value yields a config built from an empty
                // JSON object.
                if (Services.isTestMode()) {
                    if (Services.debugMode) {
                        Log.println(Log.DEBUG, "CAS.AI", "Initialization [DEMO] Ad configuration applied for Test only")
                    }
                    var testConfigJson: String? = null
                    try {
                        testConfigJson =
                            Services.metaData["testMediationData"] as String?
                    } catch (e: Throwable) {
                        ErrorReporter.report(e, "Get CAS Metadata: ", "CAS.AI", e)
                    }
                    val testConfig: ServerConfig = if (testConfigJson.isNullOrEmpty()) {
                        ServerConfig(JSONObject())
                    } else {
                        ServerConfig(JSONObject(testConfigJson))
                    }
                    if (testConfig.adMobAppId == null) {
                        testConfig.adMobAppId = "YOUR_ADMOB_APP_ID"
                    }
                    manager.config = testConfig
                    if (cachedConfig != null) {
                        // Cached values are merged into the test config after it has become
                        // manager.config.
                        testConfig.mergeFrom(cachedConfig)
                    }

                    // The test page ad is set only when no page ad exists, so an existing one is
                    // kept.
                    if (manager.lastPageAd == null) {
                        manager.setLastPageAd(
                            PageAd(
                                "CAS.AI Test Ad",
                                "Nice job! You're displaying test ad from CAS.AI.",
                                "https://adsdk.example",
                                "https://data.studio.example/media/test_bg.jpg",
                                "https://avatars.example/adsdk.png?size=256"
                            )
                        )
                    }

                    // Without a '.' in the manager ID the remote request is skipped
                    if (!managerId.contains('.')) {
                        // Test mode with a manager ID that has no dot ends initialization here,
                        // with no config or message, and sends no network request.
                        manager.applyConfig(null, null)
                        return
                    }
                } else if (cachedConfig != null) {
                    manager.config = cachedConfig
                    // A cached config marked isCached is applied at once with no request.
                    // Otherwise it stays as the current config while a fresh request is sent.
                    if (cachedConfig.isCached) {
                        if (Services.debugMode) {
                            Log.println(Log.DEBUG, "CAS.AI", "Initialization: remote configuration applied from cache")
                        }
                        manager.applyConfig(cachedConfig, null)
                        return
                    }
                } else {
                    // With no cache and no test mode, an empty config is used until the request
                    // completes.
                    manager.config = ServerConfig(JSONObject())
                }
                try {
                    val request = WebRequest(context, manager)
                    // For example, appName "Game" and appVersion "1.2" give "Game_1.2"; a null
                    // appName sends a null version.
                    val version =
                        if (builder.appName != null) "${builder.appName}_${builder.appVersion}" else null
                    try {
                        request.sendBody(
                            context, managerId, manager.enabledTypes, version
                        )
                    } catch (r: Throwable) {
                        // If the body cannot be sent, the request is redirected to a fixed
                        // endpoint that carries the manager ID and its hash, and the body is
                        // removed. If the connection has no builder, the request runs unchanged.
                        Log.e(
                            "CAS.AI",
                            "Initialization. Invalid request body, try create GET request: ${r.javaClass.name}",
                            r
                        )
                        val builder = request.connection.builder
                        if (builder != null) {
                            builder.redirect("https://promo.studio.example/Scr/config.php?platform=0&bundle=$managerId&hash=${WebRequest.hash(managerId)}")
                            builder.removeBody()
                        }
                    }
                    request.run()
                } catch (r: Throwable) {
                    // Any failure while building or running the request applies the cached config,
                    // which may be null, together with the message "Verification failed".
                    ErrorReporter.report(r, "Initialization. Invalid request body: ", "CAS.AI", r)
                    manager.applyConfig(cachedConfig, "Verification failed")
                }
            }
        }
    }

    /**
     * Only TASK_NOTIFY_INIT_LISTENERS does anything here; every other code returns at once.
     */
    override fun call() {
        if (action == TASK_NOTIFY_INIT_LISTENERS) {
            val consent = manager.createInitialConfiguration()

            // The next link is read before the listener is invoked, so the walk continues from the
            // node as it was before the call.
            var callback = manager.initCallbacks.head()
            while (callback != null) {
                val next = callback.next()
                try {
                    (callback.value() as InitListener).onInitResult(consent)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                callback = next
            }

            // After a "Connection failed" result the listeners are kept, so a later notification
            // reaches them again. Any other result clears them, so each listener gets one final
            // result.
            if (consent.message == "Connection failed") {
                return
            }
            manager.initCallbacks.clear()
        }
    }

    /**
     * Action codes passed to the constructor. run() handles every code except 15, which only
     * call() handles.
     */
    companion object {
        private const val TASK_INIT_ADS_MANAGER: Byte = 1
        private const val TASK_REQUEST_INTERSTITIAL: Byte = 2
        private const val TASK_REQUEST_REWARDED: Byte = 3
        private const val TASK_SHOW_REQUEST: Byte = 4
        private const val TASK_SET_ENABLED_TYPE: Byte = 7
        private const val TASK_PRESENT_BANNER: Byte = 11
        private const val TASK_NOTIFY_INIT_LISTENERS: Byte = 15
        private const val TASK_SHOW_RETURN_TO_APP_AD: Byte = 16
        private const val TASK_DESTROY_RETURN_TO_APP_AD: Byte = 17
        private const val TASK_SKIP_RETURN_TO_APP_NEXT: Byte = 18
        private const val TASK_INIT_COMPLETE: Byte = 19
    }

}
