/*
 * The contract for an adapter's app-open ad: check readiness, load, and show while reporting
 * revenue to a RevenueListener.
 */
package com.velvovik.mediation

import ads.AdLoadListener
import ads.RevenueListener
import android.app.Activity
import android.content.Context

/**
 * An adapter's app-open ad.
 */
abstract class MediationAppOpenAd {
    abstract fun isReady(): Boolean
    abstract fun load(context: Context, autoReload: Boolean, listener: AdLoadListener?)
    abstract fun show(activity: Activity, listener: RevenueListener, pauseOnBackground: Boolean)
}
