/*
 * Drives one ad network's startup through a small integer state machine, and lets each network's
 * subclass supply its ad loaders. initialize() registers callers as listeners and moves a waiting
 * adapter into progress. startInit() then runs initMain(), which reports back through
 * onInitialized(); that schedules finishInit() on the main-thread scheduler. Timers move stalled
 * or failed adapters on: 15 s to a timeout, 30 s from failure back to waiting, and 2 s to retry
 * when no Activity is available. Adapters can put a network's name on the shared locked-network
 * list, which parks that adapter in the delayed state until unlockInitializeNetwork() restarts it.
 */
package com.velvovik.mediation

import ads.AdManager
import ads.AdSize
import ads.Settings
import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.ErrorReporter
import com.velvovik.internal.services.Services
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.MainThreadExecutor
import cas.DebugSettings
import kotlin.reflect.KClass

abstract class NetworkAdapter(val net: String) {

    var appID = ""

    // State codes: 0 initialized, 1 waiting for init, 2 in progress,
    // 40 timed out, 52 failed, 71 delayed by a locked network
    internal var state = 1
    internal var errorMessage: String? = null

    /**
     * Created on first registration; null means no one is waiting. It is reset to null after a
     * success or when initMain throws, while timeout, delay and reported failures keep the list.
     */
    private var listeners: MutableList<MediationListener>? = null

    /**
     * Only state 0 counts as ready. Overrides are still checked in finishInit, which demotes the
     * adapter to failed if this reports false after a success.
     */
    open val isInitialized: Boolean
        get() = state == 0

    open fun supportBidding(): Int = 1031

    open fun initAppOpenAd(settings: String, manager: AdManager): MediationAppOpenAd? = null

    open fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? = null

    abstract fun initMain()

    /**
     * Inits Adapter in another process.
     */
    open fun initMainFromSecondProcess(context: Context) {

    }

    open fun connectToOwnMediation(unit: BiddingUnit) {

    }

    open fun migrateToMediation(
        network: String, subFormat: Int,
        info: MediationInfo
    ) {
        // Set or update for current consent and nothing else.
        onUserPrivacyChanged(getPrivacySettings())
    }

    open fun initBanner(info: MediationInfo, size: AdSize): BannerAd {
        throw NotImplementedError()
    }

    open fun initInterstitial(info: MediationInfo): InterstitialAd {
        throw NotImplementedError()
    }

    open fun initRewarded(info: MediationInfo): InterstitialAd {
        throw NotImplementedError()
    }

    abstract fun getVersionAndVerify(): String

    open fun onDebugModeChanged(debug: Boolean) {

    }

    open fun onMuteAdSoundsChanged(mute: Boolean) {

    }

    /**
     * Called when user privacy settings change.
     * @param privacy user identity and collection policies.
     */
    open fun onUserPrivacyChanged(privacy: PrivacySettings) {

    }

    open fun prepareSettings(info: MediationInfo) {

    }

    open fun getAdapterVersion(): String {
        return ""
    }

    internal val adTypeECPM = FloatArray(3)

    fun getSettings(): Settings {
        return DebugSettings.settings
    }

    /**
     * A non-string value makes the cast throw, which is reported and turned into null, the same
     * result as an absent key.
     */
    fun getMetaData(key: String): String? {
        return try {
            Services.metaData[key] as String?
        } catch (e: Throwable) {
            ErrorReporter.report(e, "Get CAS Metadata: ", "CAS.AI", e)
            null
        }
    }

    fun getPrivacySettings(): PrivacySettings {
        return Services.consent
    }

    abstract fun getRequiredVersion(): String

    fun getRemoteField(defValue: Int, adSize: AdSize?, override: Boolean, invert: Boolean): String {
        return MediationInfo(null, null, 15).findField("rtb", defValue, adSize, override, invert)
    }

    fun getContextService(): ContextService = Services.contextService

    fun getUserID(): String {
        return Services.targeting.userId ?: ""
    }

    /**
     * Reads a static field by reflection with a null receiver. Returns empty when the class lookup
     * gives null or the field holds null, while a missing field still throws from
     * getDeclaredField.
     */
    fun getConstValue(className: String, constName: String): String {
        return AdErrors.findClass(className)
            ?.getDeclaredField(constName)
            ?.get(null)?.toString() ?: ""
    }

    open fun getIntegrationError(context: Context): String? {
        return null
    }

    open fun getVerifyError(): String? {
        return null
    }

    open fun getNetworkClass(): KClass<out Any> {
        return NetworkAdapter::class
    }

    open fun isEarlyInit() = false

    open fun isWaterfallAllowedWithBidding(): Boolean = false

    fun isDemoAdMode(): Boolean {
        return Services.isTestMode()
    }

    /**
     * True only while bit 0 of the shared flags is clear: flags 2 gives true, flags 3 gives false.
     */
    fun isAvoidAndroid8ANRAllowed(): Boolean {
        return (Services.flags and 1) != 1
    }

    /**
     * Creates the shared list on first use. Duplicates are appended again, so a single remove may
     * leave the name still locked.
     */
    fun lockInitializeNetwork(network: String) {
        val lock = Services.networks
        lock.lockedNetworks.run {
            if (this == null) {
                lock.lockedNetworks = mutableListOf(network)
            } else {
                add(network)
            }
        }
    }

    /**
     * Removes one occurrence of the name, then restarts the adapter registered under it only if
     * that adapter is parked in state 71. startInit re-checks the list, so a name still present
     * parks the adapter again.
     */
    fun unlockInitializeNetwork(network: String) {
        val lock = Services.networks
        lock.lockedNetworks?.remove(network)
        lock.adapterMap[network]?.run {
            if (state == 71) {
                startInit()
            }
        }
    }


    fun log(message: String) {
        if (Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", "In [$net] $message")
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "In [$net] $message")
    }

    /**
     * Subclasses call this when their SDK finishes: a null message means success and any text
     * means failure. The result is applied after the delay on the main-thread scheduler.
     */
    fun onInitialized(errorMessage: String? = null, delay: Int = 10) {
        MainThreadExecutor.scheduler.schedule(delay) {
            finishInit(errorMessage)
        }
    }

    /**
     * Marks the adapter ready without running initMain, but only from the waiting state; an
     * adapter in progress or failed is left as it is.
     */
    protected fun skipInitialize() {
        if (state == 1) {
            state = 0
        }
    }

    /**
     * State 40 is settled as far as initialize is concerned, so later callers are answered at
     * once; the registered listeners stay in place.
     */
    open fun onInitializeTimeout() {
        val error = "canceled by time out"
        state = 40
        errorMessage = error
        Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] $error")
        notifyListeners()
    }

    private fun notifyListeners() {
        listeners?.forEach { listener ->
            listener.onMediationInitialized(this@NetworkAdapter)
        }
    }

    /**
     * Scheduled 30 s after a failure so the next initialize call can try again. Any other state,
     * e.g. a success in the meantime, is kept.
     */
    private fun restoreState(adapter: NetworkAdapter) {
        if (adapter.state == 52) {
            adapter.state = 1
            adapter.errorMessage = null
            val net = adapter.net
            if (Services.debugMode) Log.println(
                Log.DEBUG,
                "CAS.AI",
                "Initialization [$net] Restored"
            )
        }
    }

    private fun finishInit(errorMessage: String?) {
        if (errorMessage == null) {
            if (Services.debugMode) Log.println(
                Log.DEBUG,
                "CAS.AI",
                "Initialization [$net] Successes"
            )
            state = 0
            this.errorMessage = null
        }
        // Reached for an error message, or when success was reported but an overridden
        // isInitialized still says false.
        if (!isInitialized) {
            val error = errorMessage ?: "Adapter logic error. Override isInitialized is wrong!"
            Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] $error")
            state = 52
            this.errorMessage = error
            MainThreadExecutor.scheduler
                .schedule(30000) {
                    restoreState(this@NetworkAdapter)
                }
        }
        notifyListeners()
        // On failure the listeners are kept, so after the 30 s restore a new attempt still calls
        // them.
        if (errorMessage == null) {
            listeners = null
        }
    }

    private fun startInit() {
        // Only the in-progress state set by initialize and the delayed state 71 may start; any
        // other call returns with no effect.
        if (state != 2 && state != 71) {
            return
        }
        val lockedNetworks = Services.networks.lockedNetworks
        // The check is against this adapter's own name. Notifying with state 71 tells listeners
        // that init is pending, and unlockInitializeNetwork resumes it.
        if (lockedNetworks != null && lockedNetworks.contains(net)) {
            val info = "Delayed init cause by locked another network"
            if (Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] $info")
            state = 71
            errorMessage = info
            notifyListeners()
            return
        }
        state = 2
        errorMessage = null
        if (Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Begin")

        try {
            initMain()
            // initMain may finish synchronously. The 15 s watchdog is armed only if it neither
            // succeeded nor changed the state, and it re-checks both before timing out so that a
            // late success or failure wins.
            if (!isInitialized && state == 2) {
                MainThreadExecutor.scheduler
                    .schedule(15000) {
                        try {
                            if (!isInitialized && state == 2) {
                                onInitializeTimeout()
                            }
                        } catch (e: Throwable) {
                            val error = "Initialization [$net] timeout error"
                            Log.e("CAS.AI", "$error: ${e.javaClass.name}", e)
                        }
                    }
            }
        } catch (ignored: ActivityNotFoundException) {
            // State stays 2 and the whole start is retried once an Activity is available, or after
            // 2 s if postponing was refused.
            if (Services.debugMode) Log.println(
                Log.DEBUG,
                "CAS.AI",
                "Initialization [$net] Delayed to wait Activity"
            )
            val retry = Runnable {
                startInit()
            }
            if (!Services.tryPostponeForActivity(retry)) {
                MainThreadExecutor.scheduler
                    .schedule(2000, retry)
            }
        } catch (e: Throwable) {
            state = 52
            // Missing SDK classes give a fixed message with no stack trace; any other throwable is
            // logged and its own message, possibly null, is kept.
            val message: String?
            message = if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                "SDK Not Found"
            } else {
                val error = "Initialization [$net] failed"
                Log.e("CAS.AI", "$error: ${e.javaClass.name}", e)
                e.message
            }
            errorMessage = message
            notifyListeners()
            listeners = null
        }
    }

    /**
     * A ready adapter is set to 0 and answered at once. A running one just gains the listener,
     * without duplicates, and a waiting one is verified, then started. Timed-out, failed or
     * delayed adapters answer immediately with their current state.
     */
    internal fun initialize(listener: MediationListener? = null) {
        if (isInitialized) {
            state = 0
            errorMessage = null
        }
        when (state) {
            2 -> {
                listener?.let {
                    val l = listeners
                    if (l == null) {
                        listeners = mutableListOf(it)
                    } else if (!l.contains(it)) {
                        l.add(it)
                    }
                }
            }
            1 -> {
                if (validateBeforeInit()) {
                    listener?.let {
                        val l = listeners
                        if (l == null) {
                            listeners = mutableListOf(it)
                        } else if (!l.contains(it)) {
                            l.add(it)
                        }
                    }
                    // Must be set before startInit, which otherwise returns without doing
                    // anything.
                    state = 2
                    startInit()
                } else {
                    listener?.onMediationInitialized(this)
                }
            }
            else -> listener?.onMediationInitialized(this)
        }
    }

    /**
     * A thrown verifier counts as an error through its toString, and null or empty means pass. On
     * failure the state becomes 52, with no 30 s restore scheduled on this path.
     */
    internal fun validateBeforeInit(): Boolean {
        val error = try {
            getVerifyError()
        } catch (e: Throwable) {
            e.toString()
        }
        if (!error.isNullOrEmpty()) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "Initialization [$net] " + "Verification failed: " + error
            )
            state = 52
            errorMessage = error
            return false
        }
        return true
    }

}
