package ads

import android.app.Activity
import com.velvovik.sdk.base.CallbackHolder

/**
 * One mediation manager for an id: loads and shows the fullscreen ads of its enabled types.
 */
interface MediationManager {
    fun getManagerId(): String
    fun getCallbacks(): CallbackHolder<AdLoadCallback>
    val isReady: Boolean
    val isAnyAdLoaded: Boolean
    val isDebugMode: Boolean
    fun isInitialized(): Boolean
    fun isTestMode(): Boolean
    fun isEnabled(type: AdType): Boolean
    fun setEnabled(type: AdType, value: Boolean)
    fun isInterstitialReady(): Boolean
    fun isRewardedReady(): Boolean
    fun isShowingAd(): Boolean
    fun showInterstitial(activity: Activity, callback: AdCallback?)
    fun showRewardedVideo(activity: Activity, callback: AdCallback?)

    /** Loads interstitial ads. */
    fun refresh()

    /** Loads rewarded ads. */
    fun startInit()

    /** Shows an interstitial to [callback] each time the app returns from the background. */
    fun attachCallback(callback: AdCallback)

    /** Skips the next return-to-app ad. */
    fun reset()

    /** Ends the return-to-app ads. */
    fun disableInterstitial()
    fun refreshMediationInfo()
    fun clearCache()
    fun release()
    fun destroy()
}
