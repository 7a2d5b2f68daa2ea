package com.velvovik.internal.services

import ads.AdCallback
import android.app.Activity
import com.velvovik.internal.WeakRunnableRef
import com.velvovik.internal.impl.AdsManagerImpl
import java.lang.ref.WeakReference

/**
 * Shows an interstitial of its manager to [callback] when the app returns from the background.
 */
internal class ReturnToAppAd(manager: AdsManagerImpl, private val callback: AdCallback) {

    val managerRef = WeakRunnableRef(WeakReference(manager))
    var skipNext = false

    fun onReturn(activity: Activity) {
        if (skipNext) {
            skipNext = false
            return
        }
        managerRef.ref?.get()?.showInterstitial(FLAG_RETURN, activity, callback)
    }

    companion object {
        const val FLAG_RETURN = 1
    }
}
