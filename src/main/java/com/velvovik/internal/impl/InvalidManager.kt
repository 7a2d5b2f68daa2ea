/*
 * Implements MediationManager as an inert manager. Every query reports that the manager is not
 * initialized and that nothing is loaded, ready or showing, and every action does nothing.
 * AdManagerBuilder.build returns it outside the main process, and when no ID is set but a listener
 * is given.
 */
package com.velvovik.internal.impl

import ads.AdCallback
import ads.AdType
import ads.AdLoadCallback
import ads.MediationManager
import android.app.Activity
import com.velvovik.sdk.base.CallbackHolder

class InvalidManager(private val managerID: String) : MediationManager {

    override fun getManagerId(): String = managerID
    /**
     * A real holder, so callers can still register load callbacks, although nothing in this class
     * fires them.
     */
    private val callbacks: CallbackHolder<AdLoadCallback> = CallbackHolder()
    override val isReady get() = true
    override val isAnyAdLoaded get() = false
    override val isDebugMode get() = false

    override fun isInitialized() = false

    override fun isTestMode() = false

    override fun isInterstitialReady() = false

    override fun isRewardedReady() = false

    override fun isShowingAd() = false

    override fun refresh() {
    }

    override fun startInit() {
    }

    override fun reset() {
    }

    override fun disableInterstitial() {
    }

    override fun getCallbacks() = callbacks

    /**
     * Stays false for every type, because setEnabled below changes nothing.
     */
    override fun isEnabled(type: AdType) = false

    override fun setEnabled(type: AdType, enabled: Boolean) {
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
    }

    override fun showRewardedVideo(activity: Activity, callback: AdCallback?) {
    }

    override fun attachCallback(callback: AdCallback) {
    }

    override fun refreshMediationInfo() {
    }

    override fun clearCache() {
    }

    override fun release() {
    }

    override fun destroy() {
    }
}
