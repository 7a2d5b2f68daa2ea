/*
 * Library-wide settings as getter and setter pairs; DebugSettings.settings holds the one
 * SettingsImpl in the process. AdErrors.getRetryInterval reads the banner refresh interval to set
 * the load retry delay, and isInterstitialFallbackAllowed lets a rewarded show use a ready
 * interstitial.
 */
package ads

interface Settings {
    fun setDebugMode(value: Boolean)
    fun getDebugMode(): Boolean
    fun setBannerRefreshInterval(value: Int)
    fun getBannerRefreshInterval(): Int
    fun setInterstitialInterval(value: Int)
    fun getInterstitialInterval(): Int
    fun restartInterstitialTimer()
    fun getTrialAdFreeInterval(): Int
    fun setMuted(value: Boolean)
    fun isMuted(): Boolean
    fun setLoadMode(value: Int)
    fun getLoadMode(): Int
    fun setTestDeviceIds(value: Set<String>)
    fun getTestDeviceIds(): Set<String>
    fun setTaggedAudience(value: Int)
    fun getTaggedAudience(): Int
    fun setPersonalizedAds(value: Boolean)
    fun isPersonalizedAds(): Boolean
    fun setGdprStatus(value: Int)
    fun getGdprStatus(): Int
    fun setCcpaStatus(value: Int)
    fun getCcpaStatus(): Int
    fun getVendorConsent(id: Int): Int
    fun getAdditionalConsent(id: Int): Int
    fun isInterstitialFallbackAllowed(): Boolean
    fun setInterstitialFallbackAllowed(value: Boolean)
}
