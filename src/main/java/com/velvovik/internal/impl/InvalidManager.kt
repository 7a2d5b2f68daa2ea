package com.velvovik.internal.impl

import ads.AdCallback
import ads.AdType
import ads.ManagerCallback
import ads.MediationManager
import android.app.Activity
import com.velvovik.sdk.base.CallbackHolder

/**
 * No-op manager: it reports ready but never initialized, enables no ad type, and ignores every
 * call.
 */
class InvalidManager(managerID: String) : MediationManager {

    override val managerId: String = managerID
    override val callbacks: CallbackHolder<ManagerCallback> = CallbackHolder()
    /**
     * isReady is true even though isInitialized() is false.
     */
    override val isReady get() = true
    override val isAnyAdLoaded get() = false
    override val isDebugMode get() = false

    override fun isInitialized() = false

    override fun isAdTypeEnabled(type: AdType) = false

    override fun setAdTypeEnabled(type: AdType, enabled: Boolean) {
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
    }

    override fun showRewarded(activity: Activity, callback: AdCallback?) {
    }

    override fun enableAppReturnAds(callback: AdCallback) {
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
