package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import ads.AdImpression
import cas.DebugSettings
import com.velvovik.internal.consent.ConsentManager
import com.velvovik.internal.impl.AdManagerBuilder
import com.velvovik.internal.impl.AdsManagerImpl
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.PrivacySettings
import com.velvovik.sdk.base.AnalyticsEvents
import com.velvovik.sdk.base.MainThreadExecutor
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.random.Random

/**
 * The library's shared state: context, debug and test flags, live managers, targeting, privacy,
 * analytics and the work postponed until the library or an activity is ready.
 */
internal object Services {

    @Volatile
    var debugMode = false
        set(value) {
            field = value
            for (adapter in networks.adapterMap.values) adapter?.onDebugModeChanged(value)
        }

    private var testMode = false

    fun isTestMode() = testMode

    var flags = 0

    /** Bit 1: a context is attached; bit 2: a manager was initialized. */
    var initFlags = 0

    var contextService = ContextService(null, null)
        private set

    val networks get() = MediationAdapters

    @JvmField
    val consent = PrivacySettings()

    val analytics = Analytics()

    val targeting = Targeting()

    val consentManager by lazy { ConsentManager() }

    val managers = HashMap<String, WeakReference<AdsManagerImpl>>()

    var returnToAppAd: ReturnToAppAd? = null

    /** Time-out of an ad load in ms. */
    var loadTimeout = 15000

    /** Time-out of the configuration request in seconds. */
    var initTimeout = 7

    var customSettings: Map<String, String> = emptyMap()

    val formatForPrice = DecimalFormat("0.000", DecimalFormatSymbols(Locale.US))

    val connectivity = Connectivity()

    private val postponed = ArrayList<Runnable>()
    private val waitingActivity = ArrayList<Runnable>()

    val metaData: Bundle
        get() = try {
            val app = contextService.application
            app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
                ?: Bundle.EMPTY
        } catch (e: Throwable) {
            Bundle.EMPTY
        }

    val loaderInfo: String
        get() = "Adapters: " + networks.adapterMap.values.joinToString { "${it?.net}(${it?.state})" }

    fun createContextService(context: Context) =
        ContextService(context.applicationContext as Application, context as? Activity)

    /**
     * Attaches the app's context once: tracks its activities, restores the stored privacy choices
     * and runs the work postponed until now.
     */
    fun attachContext(service: ContextService) {
        if ((initFlags and 1) == 1) return
        contextService = service
        initFlags = initFlags or 1
        service.application.registerActivityLifecycleCallbacks(service)
        PrivacyPolicy.restore(consent)
        postAll(postponed)
    }

    /**
     * Keeps [task] until a context is attached. Returns false when it may run now.
     */
    fun shouldPostpone(task: Runnable): Boolean {
        if ((initFlags and 1) == 1) return false
        if (!postponed.contains(task)) postponed.add(task)
        return true
    }

    /**
     * Keeps [task] until an activity is resumed. Returns false when one is there already.
     */
    fun tryPostponeForActivity(task: Runnable): Boolean {
        if (contextService.getActivityOrNull() != null) return false
        waitingActivity.add(task)
        return true
    }

    /** Runs the work kept for an activity, and the consent platform that waits for one. */
    fun onActivityResumed() {
        consentManager.platform?.takeIf { it.activity == null }?.let { waitingActivity.add(it) }
        postAll(waitingActivity)
    }

    private fun postAll(tasks: MutableList<Runnable>) {
        val ready = ArrayList(tasks)
        tasks.clear()
        ready.forEach { MainThreadExecutor.post(it) }
    }

    /** True while the app is in the background. */
    fun isInBackground() = !contextService.isForeground

    fun registerManager(manager: AdsManagerImpl) {
        managers[manager.managerId] = WeakReference(manager)
        if (DebugSettings.defaultManager == null) DebugSettings.defaultManager = manager
    }

    /**
     * Takes what the builder asked for: its context, demo (test) mode, user id, custom settings, the request
     * time-out and the consent flow.
     */
    fun checkManagerId(builder: AdManagerBuilder, manager: AdsManagerImpl) {
        builder.contextService?.let { attachContext(it) }
        testMode = builder.demoMode || manager.managerId == "demo"
        if (builder.userId.isNotEmpty()) targeting.userId = builder.userId
        customSettings = HashMap(builder.customSettings)
        initTimeout = builder.initTimeout
        builder.flow?.let { consentManager.currentFlow = it }
        initFlags = initFlags or 2
        if (debugMode) Log.d("CAS.AI", "Initialization of ${manager.managerId} in test mode $testMode")
    }

    fun hasActiveManagers() = managers.values.any { it.get()?.initialized == true }

    fun isRestricted() = consent.taggedAudience == 1

    fun shouldAutoPresent() = consent.isConsentRequired()

    /**
     * What is left in ms of the trial ad-free period after the app's install.
     */
    fun minRefreshDelay(): Int {
        val interval = DebugSettings.settings.getTrialAdFreeInterval()
        val context = contextService.getContextOrNull()
        if (interval <= 0 || context == null) return 0
        val installed = try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: Throwable) {
            0L
        }
        return (installed + interval * 1000L - System.currentTimeMillis()).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Reports an impression to the analytics trackers and Tenjin, for the sampled share of
     * sessions and unless the audience is children.
     */
    fun trackImpression(impression: AdImpression, format: String) {
        if (isRestricted() || Random.nextFloat() >= analytics.sampleRate) return
        val revenue = impression.cpm / 1000.0
        val bundle = Bundle()
        bundle.putString("ad_source", impression.network)
        bundle.putString("ad_format", format)
        bundle.putString("ad_unit_name", impression.identifier)
        bundle.putString("currency", "USD")
        bundle.putDouble("value", revenue)
        analytics.sendEvent(AnalyticsEvents.EVENT_AD_IMPRESSION, bundle)
        try {
            analytics.tenjin?.sendImpression(
                impression.network, format, impression.identifier,
                impression.creativeIdentifier, impression.priceAccuracy, revenue
            )
        } catch (e: Throwable) {
            Log.w("CAS.AI", "Tenjin impression failed: $e")
        }
    }

    class Connectivity {
        val isConnected: Boolean
            get() {
                val context = contextService.getContextOrNull() ?: return true
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return true
                @Suppress("DEPRECATION")
                return manager.activeNetworkInfo?.isConnected == true
            }
    }
}
