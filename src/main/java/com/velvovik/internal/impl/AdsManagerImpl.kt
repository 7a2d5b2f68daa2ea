/*
 * Implements MediationManager for one manager id. Most public calls are wrapped in numbered
 * ManagerTask objects and handed to MainThreadExecutor, while the readiness queries read fields
 * directly. Construction creates the interstitial and rewarded controllers against a default
 * ServerConfig with no floors, registers the manager and posts the first task. applyConfig skips a
 * key that was already applied, then pushes the config's targeting, analytics and privacy values
 * into Services. It then calls onInitComplete, which raises network floors, sets up adapters,
 * rebuilds every controller through copyWith, marks the manager initialized and notifies init
 * callbacks.
 */
package com.velvovik.internal.impl

import ads.AdSize
import ads.AdType
import ads.MediationManager
import ads.AdLoadCallback
import ads.InitialConfiguration
import ads.PageAd
import ads.AdCallback
import android.app.Activity
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.ErrorReporter
import com.velvovik.internal.ServerConfig
import com.velvovik.internal.ConfigStorage
import com.velvovik.internal.configCacheKey
import com.velvovik.internal.content.AdLifecycleUtils
import com.velvovik.internal.content.AdShowRequest
import com.velvovik.internal.mediation.AdController
import com.velvovik.internal.services.MediationAdapters
import com.velvovik.internal.services.Preferences
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CallbackHolder
import com.velvovik.sdk.base.MainThreadExecutor
import cas.DebugSettings
import java.util.Locale

internal class AdsManagerImpl(private val builder: AdManagerBuilder) : MediationManager {

    /**
     * Bit mask of enabled ad types, seeded from the builder. isEnabled requires every bit of a
     * type's mask, while the show and ready methods test single bits.
     */
    var enabledTypes: Int = builder.getAdTypes()

    /**
     * onInitComplete replaces this map with copies built from the applied config, and release
     * cancels every entry.
     */
    var pendingLoaders = HashMap<AdSize, AdController>()

    /**
     * When any listener is held, a task is posted after init completes or after a failed
     * connection.
     */
    val initCallbacks: CallbackHolder<Any> = CallbackHolder()

    @JvmField
    val callbacks: CallbackHolder<AdLoadCallback> = CallbackHolder()

    @JvmField
    val managerId: String = builder.getCasId()

    /**
     * Starts as a default ServerConfig. applyConfig replaces it, or in test mode merges the server
     * values into it.
     */
    var config: ServerConfig = ServerConfig()

    var interstitialGroup: AdController
    var rewardedGroup: AdController

    /**
     * A repeated non-null key makes applyConfig return at once. refreshMediationInfo clears the
     * key so that the same key is applied again.
     */
    var configKey: String? = null

    /**
     * Volatile, so isReady and isInitialized see the value set in onInitComplete from any thread.
     */
    @Volatile
    var initialized = false

    @JvmField
    var lastPageAd: PageAd? = null

    init {
        // Both controllers share this empty floor array until onInitComplete rebuilds them with
        // the config's ECPM arrays.
        val floors = FloatArray(0)
        interstitialGroup = AdController(AdType.Interstitial, config, floors, null)
        rewardedGroup = AdController(AdType.Rewarded, config, floors, null)
        builder.getListener()?.let { initCallbacks.add(it) }
        interstitialGroup.setManager(this)
        rewardedGroup.setManager(this)
        Services.registerManager(this)
        MainThreadExecutor.post(ManagerTask(this, 1, builder))
    }

    override fun showRewardedVideo(activity: Activity, callback: AdCallback?) {
        // Without bit 4, nothing is queued and a non-null callback gets error 1002 at once. A null
        // callback hears nothing.
        if ((enabledTypes and 4) == 4) {
            val request = AdShowRequest(rewardedGroup, callback)
            MainThreadExecutor.post(ManagerTask(this, 4, request, activity))
            return
        }
        callback?.onShowFailed(AdErrors.errorMessage(1002))
    }

    override fun isRewardedReady(): Boolean {
        if ((enabledTypes and 4) == 4) {
            if (rewardedGroup.isAvailable(this)) return true
            // Interstitial may be shown instead of rewarded when settings allow it
            if (DebugSettings.settings.isInterstitialFallbackAllowed() && interstitialGroup.isAvailable(this)) {
                return true
            }
        }
        return false
    }

    override fun disableInterstitial() {
        MainThreadExecutor.execute(ManagerTask(this, 17))
    }

    override fun getCallbacks() = callbacks

    override fun isShowingAd(): Boolean {
        return AdShowRequest.current != null
    }

    override fun refresh() {
        MainThreadExecutor.execute(ManagerTask(this, 2))
    }

    override fun reset() {
        MainThreadExecutor.execute(ManagerTask(this, 18))
    }

    override fun attachCallback(callback: AdCallback) {
        MainThreadExecutor.execute(ManagerTask(this, 16, callback))
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        showInterstitial(0, activity, callback)
    }

    override fun startInit() {
        MainThreadExecutor.execute(ManagerTask(this, 3))
    }

    override fun isEnabled(type: AdType): Boolean {
        val mask = type.mask
        // For a mask of 6, enabledTypes 4 gives false and 7 gives true.
        return (enabledTypes and mask) == mask
    }

    override fun setEnabled(type: AdType, value: Boolean) {
        if (Services.debugMode) {
            Log.v("CAS.AI", "Set enabled processing by user of type $type to $value")
        }
        MainThreadExecutor.execute(ManagerTask(this, 7, type, value))
    }

    override fun isTestMode(): Boolean {
        return Services.isTestMode()
    }

    override fun getManagerId(): String {
        return managerId
    }

    override fun isInterstitialReady(): Boolean {
        if ((enabledTypes and 2) == 2) {
            // Ready only when the refresh delay is below 1 and the interstitial controller has an
            // ad.
            if (AdLifecycleUtils.getRefreshDelay() < 1 && interstitialGroup.isAvailable(this)) {
                return true
            }
        }
        return false
    }

    fun setLastPageAd(pageAd: PageAd?) {
        var newAd = pageAd
        // An empty destination URL is logged and stored as null, which also drops any page ad set
        // earlier.
        if (newAd != null && newAd.destinationUrl.isEmpty()) {
            Log.e(
                "CAS.AI",
                "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content."
            )
            newAd = null
        }
        lastPageAd = newAd
    }

    /**
     * Completes initialization once the configuration has been applied.
     */
    fun onInitComplete() {
        // Deferred task repeats this call when services are not ready yet
        if (Services.shouldPostpone(ManagerTask(this, 19))) return

        if (Services.isTestMode()) {
            Log.println(
                Log.ERROR, "CAS.AI", "Initialization [${DebugSettings.getVersion()}] " +
                        "complete in TEST AD MODE for enabled placements: ${
                            enabledTypes.toString(2)
                        }\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                        "Make sure you replace these test ad mode to FALSE before publishing your app.\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.println(
                Log.DEBUG, "CAS.AI", "Initialization [${DebugSettings.getVersion()}] " +
                        "complete with id: $managerId for " +
                        "enabled placements: ${enabledTypes.toString(2)} " +
                        "in ${config.countryCode}"
            )
        }

        val data = config
        data.isAvailable = true

        val adapters = Services.networks
        // index follows the position in data.networks and advances for units without an adapter
        // too, so each ECPM array is read by the unit's position in the config.
        var index = 0
        for (unit in data.networks) {
            val network = adapters.findAdapter(unit.networkName())
            if (network != null) {
                // Apply max Ad type ECPM
                for (adType in 0 until 3) {
                    // Slot 0 takes bannerECPM, slot 1 interstitialECPM and slot 2 rewardedECPM. An
                    // array too short for index is skipped.
                    val priceFloor = when (adType) {
                        0 -> data.bannerECPM
                        1 -> data.interstitialECPM
                        2 -> data.rewardedECPM
                        else -> null
                    }
                    if (priceFloor != null && index < priceFloor.size) {
                        // Floors only rise: an adapter floor of 1.5 stays 1.5 against a config
                        // value of 0.8, and becomes 2.0 against 2.0.
                        network.adTypeECPM[adType] = Math.max(priceFloor[index], network.adTypeECPM[adType])
                    }
                }
                MediationAdapters.setupAdapter(unit, data, network)
            }
            index++
        }

        // Init SDKs if early initialization is enabled
        for (entry in adapters.adapterMap.entries) {
            val adapter = entry.value
            // Null entries are skipped, and only adapters reporting early init start here.
            if (adapter != null && adapter.isEarlyInit()) {
                adapter.initialize()
            }
        }

        initialized = true

        // Rebuild pending loaders with the applied configuration
        val updates = HashMap<AdSize, AdController>(pendingLoaders.size)
        var sizeTypes = 0
        for (entry in pendingLoaders.entries) {
            val key = entry.key
            // The types of all pending sizes are ORed together and saved as default types only
            // when at least one loader exists. Every loader is rebuilt with bannerECPM.
            sizeTypes = sizeTypes or AdErrors.toAdTypeMask(key)
            val loader = entry.value
            updates[key] = loader.copyWith(config, config.bannerECPM)
        }
        pendingLoaders = updates
        if (sizeTypes != 0) {
            Preferences.updateDefaultTypes(
                Preferences.getPreferences(Services.contextService.getContext()), sizeTypes
            )
        }

        // Initialize Groups
        interstitialGroup = interstitialGroup.copyWith(config, config.interstitialECPM)
        // These copies carry the applied config and its floors in place of the empty arrays from
        // construction.
        rewardedGroup = rewardedGroup.copyWith(config, config.rewardedECPM)

        // Per-network data is no longer needed after initialization
        for (unit in config.networks) {
            // This is cleared only after setupAdapter and copyWith have run with this config.
            unit.pendingData = null
        }

        if (initCallbacks.peek() != null) {
            // Callbacks are notified from a posted task, not from inside this call.
            MainThreadExecutor.postDelayed(0L, ManagerTask(this, 15))
        }
    }

    fun showInterstitial(flags: Int, activity: Activity, callback: AdCallback?) {
        if ((enabledTypes and 2) == 2) {
            val delay = AdLifecycleUtils.getRefreshDelay()
            // A remaining refresh delay fails the show with error 2001. The delay is logged
            // divided by 1000 as seconds.
            if (delay > 0) {
                if (Services.debugMode) {
                    Log.d("CAS.AI", "Interstitial ad will be available in " + delay / 1000 + " seconds")
                }
                callback?.onShowFailed(AdErrors.errorMessage(2001))
                return
            }
            val request = AdShowRequest(interstitialGroup, callback)
            // The public overload always passes flags 0.
            request.flags = flags
            MainThreadExecutor.post(ManagerTask(this, 4, request, activity))
            return
        }
        callback?.onShowFailed(AdErrors.errorMessage(1002))
    }

    fun applyConfig(settings: ServerConfig?, key: String?) {
        // A null key never matches, so configs without a key are always applied.
        if (key != null && key == configKey) return

        configKey = key

        if (settings != null) {
            if (Services.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization: apply new remote configuration")
            }

            if (Services.isTestMode()) {
                config.checkToTestMode(settings)
            } else {
                config = settings
            }
        } else if (key == "Connection failed") {
            if (initCallbacks.peek() != null) {
                MainThreadExecutor.postDelayed(0L, ManagerTask(this, 15))
            }
            return
        }

        val data = config

        val loadTimeout = data.loadTimeout
        if (loadTimeout > 0) {
            Services.loadTimeout = loadTimeout
        }

        Services.targeting.apply {
            val userId = data.userId
            if (userId != null) {
                // A user id containing ':' is stored as the composite id, and any other as the
                // plain id.
                if (userId.contains(':')) compositeUserId = userId
                else this.userId = userId
            }
            val iso = data.countryISO
            if (iso != null) {
                countryISO = iso
            } else {
                val countryCode = data.countryCode
                if (countryCode != null && countryCode.isNotEmpty()) {
                    var iso3: String? = null
                    try {
                        // Converts a two-letter code to three letters, so US becomes USA. If
                        // conversion throws, the error is reported and countryISO becomes null.
                        iso3 = Locale("en", countryCode).getISO3Country()
                    } catch (e: Throwable) {
                        ErrorReporter.report(e, "Convert Country ISO code 2 to 3: ", "CAS.AI", e)
                    }
                    countryISO = iso3
                }
            }
            val region = data.region
            if (region != null) {
                this.region = region
            }
            val yearOfBirth = data.yearOfBirth
            if (yearOfBirth != null) {
                this.yearOfBirth = yearOfBirth
            }
            val gender = data.gender
            if (gender != null) {
                this.gender = gender
            }
            val age = data.age
            if (age != null) {
                // Keyword sets are created on first use and the server values are added to them,
                // so earlier entries are kept.
                if (ageKeywords == null) ageKeywords = HashSet()
                ageKeywords?.addAll(age)
            }
            val interests = data.interests
            if (interests != null) {
                if (interestsKeywords == null) interestsKeywords = HashSet()
                interestsKeywords?.addAll(interests)
            }
            val iapkeywords = data.iapKeywords
            if (iapkeywords != null) {
                if (iapKeywords == null) iapKeywords = HashSet()
                iapKeywords?.addAll(iapkeywords)
            }
            // An id is generated only when neither a plain nor a composite id is set.
            if (this.userId == null && compositeUserId == null) generateUserId()
        }

        (DebugSettings.settings as SettingsImpl).saveRemoteSettings(data)

        val analytics = Services.analytics
        // Server flags are taken only while the current flags equal 4, and test mode then adds bit
        // 8.
        if (analytics.flags == 4) {
            analytics.flags = data.analyticsFlags
            if (Services.isTestMode()) {
                analytics.flags = analytics.flags or 8
            }
        }
        val reduceRate = data.reduceRate
        // A reduce rate of 25 gives a sample rate of 0.75. Values outside 0..100 leave the rate
        // unchanged.
        if (reduceRate in 0..100) {
            analytics.sampleRate = 1f - reduceRate / 100f
        }
        val tenjinKey = data.tenjinApiKey
        if (tenjinKey != null) {
            analytics.tenjin?.apiKey = tenjinKey
        }
        analytics.onSettingsChanged()

        val privacyConfig = Services.consent
        val policy = data.privacyPolicy
        if (policy != null) {
            if (Services.debugMode) Log.d("CAS.AI", "Server apply privacy policy: $policy")
            privacyConfig.regulation = policy
        }
        val consent = data.consentFlags
        // A status is filled only while it is 0 and its presence bit is set. For consentFlags 7,
        // CCPA becomes 1 (bits 1 and 2 set) and GDPR becomes 2 (bit 4 set, bit 8 clear).
        if (privacyConfig.ccpaStatus == 0 && (consent and 1) == 1) {
            privacyConfig.ccpaStatus = if ((consent and 2) == 2) 1 else 2
        }
        if (privacyConfig.gdprStatus == 0 && (consent and 4) == 4) {
            privacyConfig.gdprStatus = if ((consent and 8) == 8) 1 else 2
        }

        Services.consentManager.applyConfig(data)
        // Every config that passes the early returns completes initialization again.
        onInitComplete()
    }

    fun createInitialConfiguration(): InitialConfiguration {
        val privacyConfig = Services.consent
        // The last argument is true only when CCPA status is not 1, the consent result status is
        // 3, and CCPA applies by regulation name or by isCcpaApplied.
        return InitialConfiguration(
            configKey, this, config.countryCode,
            privacyConfig.ccpaStatus != 1 && Services.consentManager.resultStatus == 3 &&
                    (privacyConfig.regulation == "ccpa" || privacyConfig.isCcpaApplied())
        )
    }

    fun getCountry() = config.countryCode

    override val isReady: Boolean
        get() = initialized

    override val isAnyAdLoaded: Boolean
        get() = isInterstitialReady() || isRewardedReady()

    override val isDebugMode: Boolean
        get() = Services.debugMode

    override fun isInitialized() = initialized

    /**
     * Requests the configuration again.
     */
    override fun refreshMediationInfo() {
        configKey = null
        MainThreadExecutor.post(ManagerTask(this, 1, builder))
    }

    /**
     * Forgets the cached configuration of this manager.
     */
    override fun clearCache() {
        val context = Services.contextService.getContextOrNull() ?: return
        ConfigStorage.remove(context, configCacheKey(this))
    }

    /**
     * Stops the manager's loads and forgets it; a later build makes a new one.
     */
    override fun release() {
        // Every controller's loads are cancelled before the manager leaves the registry and the
        // default slot.
        interstitialGroup.cancelAll()
        rewardedGroup.cancelAll()
        pendingLoaders.values.forEach { it.cancelAll() }
        Services.managers.remove(managerId)
        if (DebugSettings.defaultManager == this) DebugSettings.defaultManager = null
    }

    override fun destroy() = release()
}
