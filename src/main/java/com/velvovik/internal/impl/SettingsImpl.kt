/*
 * Holds ad settings shared across the SDK. Some values live in its own fields, where -1 means
 * unset and the getters substitute defaults, and others are delegated to Services (debug mode,
 * muting and consent). saveRemoteSettings applies server values and sets bits in remoteLockFlags,
 * and the bits for the banner refresh interval and the interstitial interval make their local
 * setters ignore new values. Vendor and additional consent are read from default shared
 * preferences, cached through a weak reference in ConsentUtils.
 */
package com.velvovik.internal.impl

import ads.Settings
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.ErrorReporter
import com.velvovik.internal.NamedComponent
import com.velvovik.internal.ServerConfig
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.consent.ConsentLog
import com.velvovik.internal.consent.ConsentUtils
import com.velvovik.internal.content.AdShowRequest
import com.velvovik.internal.services.PrivacyPolicy
import com.velvovik.internal.services.Services
import java.lang.ref.WeakReference

internal class SettingsImpl : Settings, NamedComponent {

    override val name: String
        get() = "AdsSettings"

    /**
     * -1 means never set, in which case the getter reports 30; the setter stores any value of 0 or
     * below as 0.
     */
    private var bannerRefreshInterval = -1
    private var interstitialInterval = -1
    private var trialAdFreeInterval = -1
    /**
     * -1 means unset, which getLoadMode reports as 2; saveRemoteSettings either persists this
     * value or restores it from preferences.
     */
    private var loadMode = -1
    private var testDeviceIds: Set<String> = HashSet()
    private var muted = false

    /**
     * null means never set, which isPersonalizedAds treats the same as true.
     */
    var personalizedAds: Boolean? = null
    private var interstitialFallbackAllowed = true
    /**
     * Bit 0x1 locks the banner refresh interval, 0x2 the interstitial interval, and 0x4 marks the
     * trial ad-free interval; only saveRemoteSettings sets these bits.
     */
    var remoteLockFlags = 0

    override fun setDebugMode(value: Boolean) {
        Services.debugMode = value
        if (Services.debugMode) Log.println(Log.DEBUG, "", "AdsSettings: Debug Verbose logs = $value")
    }

    override fun getDebugMode(): Boolean = Services.debugMode

    override fun setBannerRefreshInterval(value: Int) {
        // Once the remote bit is set, setBannerRefreshInterval(60) keeps the remote value but
        // still logs it. Without the lock, -5 is stored as 0.
        val locked = (remoteLockFlags and 0x1) == 0x1
        if (!locked) bannerRefreshInterval = if (value <= 0) 0 else value
        if (Services.debugMode) {
            ConsentLog.log(
                "AdsSettings", ": ",
                "Banner refresh interval = $bannerRefreshInterval (remote lock $locked)", Log.DEBUG, ""
            )
        }
    }

    override fun getBannerRefreshInterval(): Int =
        if (bannerRefreshInterval < 0) 30 else bannerRefreshInterval

    override fun setInterstitialInterval(value: Int) {
        val locked = (remoteLockFlags and 0x2) == 0x2
        if (!locked) interstitialInterval = if (value <= 0) 0 else value
        if (Services.debugMode) {
            ConsentLog.log(
                "AdsSettings", ": ",
                "Interstitial interval = $interstitialInterval (remote lock $locked)", Log.DEBUG, ""
            )
        }
    }

    /**
     * An unset value of -1 is reported as 0.
     */
    override fun getInterstitialInterval(): Int = interstitialInterval.coerceAtLeast(0)

    override fun restartInterstitialTimer() {
        if (Services.debugMode) {
            BiddingLog.log("AdsSettings", ": Restart Interstitial interval timer", Log.DEBUG, "")
        }
        // Restarts the interval by recording the current time as the last shown moment.
        AdShowRequest.lastShown.set(System.currentTimeMillis())
    }

    override fun getTrialAdFreeInterval(): Int = trialAdFreeInterval.coerceAtLeast(0)

    override fun setMuted(value: Boolean) {
        // Networks are only notified when the value changes, so repeating the same value does
        // nothing.
        if (muted != value) {
            muted = value
            Services.networks.setMuted(value)
            if (Services.debugMode) ConsentLog.log("AdsSettings", ": ", "Mute = $value", Log.DEBUG, "")
        }
    }

    override fun isMuted(): Boolean = muted

    /**
     * Any value is stored without checks; in the debug log only 5 is named Manual.
     */
    override fun setLoadMode(value: Int) {
        loadMode = value
        if (Services.debugMode) {
            ConsentLog.log(
                "AdsSettings", ": ",
                "Loading mode = " + if (value == 5) "Manual" else "Auto cache $value", Log.DEBUG, ""
            )
        }
    }

    override fun getLoadMode(): Int = if (loadMode < 0) 2 else loadMode

    override fun setTestDeviceIds(value: Set<String>) {
        // Once bit 2 of Services.initFlags is set, new ids are rejected with an error log and the
        // earlier set is kept.
        if ((Services.initFlags and 2) == 2) {
            Log.println(
                Log.ERROR, "",
                "AdsSettings: Test device IDs cannot be applied after initialization MediationManager!"
            )
        } else {
            testDeviceIds = value
        }
    }

    override fun getTestDeviceIds(): Set<String> = testDeviceIds

    override fun setTaggedAudience(value: Int) {
        if (Services.debugMode) {
            val optionName = when (value) {
                0 -> "Undefined"
                1 -> "Children"
                2 -> "NOT Children"
                else -> "$value (Invalid value ignored)"
            }
            ConsentLog.log("AdsSettings", ": ", "Tagged Audience = $optionName", Log.DEBUG, "")
        }
        // Out-of-range values are only logged and leave the current audience unchanged.
        if (value in 0..2) {
            Services.consent.taggedAudience = value
        }
    }

    override fun getTaggedAudience(): Int = Services.consent.taggedAudience

    override fun setPersonalizedAds(value: Boolean) {
        personalizedAds = value
    }

    override fun isPersonalizedAds(): Boolean = personalizedAds != false

    override fun setGdprStatus(value: Int) {
        if (Services.debugMode) {
            val optionName = when (value) {
                0 -> "undefined"
                1 -> "accepted"
                2 -> "denied"
                else -> "$value (Invalid value ignored)"
            }
            Log.println(Log.DEBUG, "", "AdsSettings: GDPR User consent $optionName")
        }
        // A valid status is both kept in the consent state and persisted through PrivacyPolicy
        // under its own key.
        if (value in 0..2) {
            Services.consent.gdprStatus = value

            PrivacyPolicy.saveStatus(value, "privacy_gdpr")
        }
    }

    /**
     * A negative stored status is reported as 0.
     */
    override fun getGdprStatus(): Int = Services.consent.gdprStatus.coerceAtLeast(0)

    override fun setCcpaStatus(value: Int) {
        if (Services.debugMode) {
            val optionName = when (value) {
                0 -> "undefined"
                1 -> "OUT sale"
                2 -> "IN sale"
                else -> "$value (Invalid value ignored)"
            }
            Log.println(Log.DEBUG, "", "AdsSettings: CCPA User opt $optionName")
        }
        if (value in 0..2) {
            Services.consent.ccpaStatus = value

            PrivacyPolicy.saveStatus(value, "privacy_ccpa")
        }
    }

    override fun isInterstitialFallbackAllowed(): Boolean = interstitialFallbackAllowed

    override fun setInterstitialFallbackAllowed(value: Boolean) {
        interstitialFallbackAllowed = value
    }

    override fun getCcpaStatus(): Int = Services.consent.ccpaStatus.coerceAtLeast(0)

    fun saveRemoteSettings(data: ServerConfig) {
        // Without a context, nothing is applied and remoteLockFlags stays unchanged.
        val context = Services.contextService.getContextOrNull() ?: return
        try {
            val preference: SharedPreferences =
                context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
            val editor = preference.edit()

            // Any value above -1 counts as provided by the server, including 0.
            if (data.bannerRefreshInterval > -1) {
                bannerRefreshInterval = data.bannerRefreshInterval
                remoteLockFlags = remoteLockFlags or 0x1
                if (Services.debugMode) {
                    Log.println(
                        Log.DEBUG, "",
                        "AdsSettings [Remote Settings] Banner Ads refresh interval changed to ${data.bannerRefreshInterval} sec"
                    )
                }
            }
            if (data.interstitialInterval > -1) {
                interstitialInterval = data.interstitialInterval
                remoteLockFlags = remoteLockFlags or 0x2
                if (Services.debugMode) {
                    Log.println(
                        Log.DEBUG, "",
                        "AdsSettings [Remote Settings] Interstitial Ads interval changed to ${data.interstitialInterval} sec"
                    )
                }
            }
            if (data.trialAdFreeInterval > -1) {
                trialAdFreeInterval = data.trialAdFreeInterval
                remoteLockFlags = remoteLockFlags or 0x4
                if (Services.debugMode) {
                    Log.println(
                        Log.DEBUG, "",
                        "AdsSettings [Remote Settings] Trial Ad Free interval changed to ${data.trialAdFreeInterval} sec"
                    )
                }
            }
            // A locally set load mode wins and is persisted; otherwise the saved one is restored,
            // or -1 if none is saved.
            if (loadMode > -1) editor.putInt("pref_load_mode", loadMode)
            else loadMode = preference.getInt("pref_load_mode", -1)

            editor.apply()
        } catch (e: Throwable) {
            // Errors are reported, not rethrown, and fields assigned before the failure keep their
            // new values.
            ErrorReporter.report(e, "Edit CAS Prefs failed: ", "", e)
        }
    }

    override fun getVendorConsent(id: Int): Int {
        val context = Services.contextService.getContextOrNull()
        if (context == null) {
            Log.w("", "Vendor Consent Status called when Application context is not ready yet")
            return 0
        }
        // Reuses the cached preferences while the weak reference still holds them, and reloads and
        // recaches them once it has been cleared.
        var preference = ConsentUtils.cachedPreferences?.get()
        if (preference == null) {
            preference = PreferenceManager.getDefaultSharedPreferences(
                Services.contextService.getContext().applicationContext
            )
            ConsentUtils.cachedPreferences = WeakReference(preference)
        }
        val vendorConsents = preference.getString("IABTCF_VendorConsents", null)
            ?: return 0
        // One character per vendor at index id-1. For id 3, index 2 is read: '1' gives 1, any
        // other character gives 2, and an id beyond the string or below 1 also gives 2. A missing
        // key gives 0.
        return vendorConsents.getOrNull(id - 1)?.let { char ->
            if (char == '1') 1 else 2
        } ?: 2
    }

    override fun getAdditionalConsent(id: Int): Int {
        val context = Services.contextService.getContextOrNull()
        if (context == null) {
            Log.w("", "Additional Consent Status called when Application context is not ready yet")
            return 0
        }
        var preference = ConsentUtils.cachedPreferences?.get()
        if (preference == null) {
            preference = PreferenceManager.getDefaultSharedPreferences(
                Services.contextService.getContext().applicationContext
            )
            ConsentUtils.cachedPreferences = WeakReference(preference)
        }
        val additionalConsent = preference.getString("", null)
            ?: return 0
        // Values shorter than two characters, or with other than two or three parts, count as
        // unknown and give 0.
        if (additionalConsent.length < 2) return 0
        val addtlConsent = additionalConsent.split(*charArrayOf())
        if (addtlConsent.size != 2 && addtlConsent.size != 3) {
            Log.w("", "IABTCF_AddtlConsent contains not supported value: $additionalConsent")
            return 0
        }
        val version = addtlConsent[0]
        // An id listed in the second part counts as consented and gives 1.
        if (addtlConsent[1].split(*charArrayOf()).contains(id.toString())) {
            return 1
        }
        // && binds tighter than ||: two parts with version "1" give 2 for any unlisted id, while
        // three parts with version "2" give 2 only when the id appears in the third part.
        if ((addtlConsent.size == 2 && version == "1" || addtlConsent.size == 3 && version == "2"
                    && addtlConsent[2].contains("")
                    && addtlConsent[2].split(*charArrayOf()).contains(id.toString()))
        ) {
            return 2
        }
        return 0
    }

}
