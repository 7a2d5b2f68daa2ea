/*
 * Collects mediation settings through fluent with* calls and turns them into a manager in build.
 * Each with* call writes one field and returns this same builder, so calls can be chained in any
 * order and later calls overwrite earlier ones. build returns an InvalidManager when the process
 * is not the main one, or when no ID is set and a listener is present. It reuses a manager already
 * registered under the ID, and only otherwise creates an AdsManagerImpl, which receives the whole
 * builder.
 */
package com.velvovik.internal.impl

import ads.AdType
import ads.InitListener
import ads.InitialConfiguration
import ads.MediationManager
import android.util.Log
import cas.DebugSettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.ProcessUtils
import flow.ConsentFlow

class AdManagerBuilder : DebugSettings.Builder {

    /**
     * Empty until withCasId is called. build treats empty as missing: it becomes "demo" in demo
     * mode, and otherwise build fails.
     */
    @JvmField
    var casId = ""

    /**
     * Timeout in seconds, stored exactly as given to withInitTimeout with no range check.
     */
    @JvmField
    var initTimeout = 7

    /**
     * Mask of the enabled ad types, all of them unless withAdTypes says otherwise.
     */
    @JvmField
    var adTypes = AdType.Banner.mask or AdType.Interstitial.mask or AdType.Rewarded.mask

    @JvmField
    var listener: InitListener? = null

    @JvmField
    var userId: String = ""

    @JvmField
    var demoMode = false

    @JvmField
    var flow: ConsentFlow? = null

    /**
     * If a key is set more than once, only the last value is kept.
     */
    @JvmField
    val customSettings = HashMap<String, String>()

    @JvmField
    var appName: String? = null

    @JvmField
    var appVersion: String? = null

    @JvmField
    var contextService: ContextService? = null

    override fun withCasId(casId: String): DebugSettings.Builder {
        this.casId = casId
        return this
    }

    fun getCasId() = this.casId

    override fun withAdTypes(vararg types: AdType): DebugSettings.Builder {
        // ORs the masks of the given types, so Banner and Rewarded give Banner.mask or
        // Rewarded.mask. Calling it with no types gives 0, which enables no ad type.
        adTypes = types.fold(0) { mask, type -> mask or type.mask }
        return this
    }

    fun getAdTypes() = adTypes

    override fun withDemoMode(enable: Boolean): DebugSettings.Builder {
        this.demoMode = enable
        return this
    }

    override fun withInitTimeout(seconds: Int): DebugSettings.Builder {
        initTimeout = seconds
        return this
    }

    fun getInitTimeout() = initTimeout

    override fun withListener(listener: InitListener): DebugSettings.Builder {
        this.listener = listener
        return this
    }

    fun getListener() = this.listener

    override fun withCustomSetting(key: String, value: String): DebugSettings.Builder {
        customSettings[key] = value
        return this
    }

    override fun withUserId(userID: String): DebugSettings.Builder {
        this.userId = userID
        return this
    }

    override fun withAppInfo(name: String, version: String): DebugSettings.Builder {
        appName = name
        appVersion = version
        return this
    }

    override fun withFlow(flow: ConsentFlow): DebugSettings.Builder {
        this.flow = flow
        return this
    }

    override fun build(contextService: ContextService): MediationManager {
        val application = contextService.application
        // Outside the main process no real manager is built and debug logging is switched off.
        if (!ProcessUtils.isMainProcess(application)) {
            Services.debugMode = false
            Log.d("CAS.AI", "Second process initialized!\nThe second process could be created by services such as Yandex App Metric.\nThe code in the Application.onCreate() method runs for each processes.\nMake sure the third party libraries is initialized in the main process only.")
            try {
                // A failure here is swallowed, so build still returns the InvalidManager below.
                Services.networks.findAdapter("Yandex")?.initMainFromSecondProcess(application)
            } catch (e: Throwable) {
                // Ignore
            }
            // Carries the ID as currently set, which may still be empty.
            return InvalidManager(casId)
        }

        // Stored before the ID is checked, so the builder keeps this service even when build fails
        // below.
        this.contextService = contextService

        if (casId.isEmpty()) {
            if (demoMode) casId = "demo"
            else if (listener != null) {
                Log.e("CAS.AI", "The CAS ID cannot be empty. You can use .withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application.")
                // With a listener present, the missing ID is reported as an init result rather
                // than thrown.
                return InvalidManager("Invalid").also {
                    listener?.onInitResult(InitialConfiguration("Not registered ID", it, null, false))
                }
            } else {
                val error = "The CAS ID cannot be empty. You can use .withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application."
                Log.e("CAS.AI", error)
                throw RuntimeException(error)
            }
        }
        // A manager already registered for this ID is returned instead of a new one, so building
        // twice with the same ID shares one manager.
        val manager = Services.managers[casId]?.get()
        if (manager != null) {
            if (Services.debugMode) {
                Log.d("CAS.AI", "MediationManager with ID $casId already initialized")
            }
            listener?.let {
                // The listener is queued until init finishes, or called at once with the current
                // configuration if init is already done.
                if (!manager.initialized) {
                    manager.initCallbacks.add(it)
                } else {
                    it.onInitResult(manager.createInitialConfiguration())
                }
            }
            return manager
        }
        // The new manager reads its configuration from this builder's fields.
        return AdsManagerImpl(this)
    }
}
