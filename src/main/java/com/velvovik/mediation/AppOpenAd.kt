package com.velvovik.mediation

import ads.AdCallback
import ads.AdInstance
import ads.AdLoadListener
import ads.AdManager
import android.app.Activity
import android.content.Context
import com.velvovik.internal.impl.AppOpenAdImpl

/**
 * The app-open ad an app loads and shows, created by [create] for a manager id.
 */
abstract class AppOpenAd : AdManager, AdInstance {
    abstract fun loadAd(context: Context, listener: AdLoadListener?)
    abstract fun setAdListener(listener: AdCallback?)
    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun create(managerId: String): AppOpenAd = AppOpenAdImpl(managerId)
    }
}
