/*
 * Keeps the Application and a weak reference to the latest resumed activity. It counts started
 * activities to tell whether the app is in the foreground. When the count goes from 0 to 1 after
 * the app went to the background, the return-to-app ad is shown. Each resume also runs the
 * library's work waiting for an activity.
 */
package com.velvovik.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.velvovik.internal.content.AdLifecycleUtils
import com.velvovik.internal.services.Services
import java.lang.ref.WeakReference

/**
 * The app's context and its current activity, tracked through the activity callbacks.
 */
class ContextService(private val app: Application?, activity: Activity?) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Weak, so a finished activity is not kept alive by the library.
     */
    private var activityRef = activity?.let { WeakReference(it) }
    /**
     * An activity given at creation counts as already started.
     */
    private var started = if (activity != null) 1 else 0
    private var wasInBackground = false

    /**
     * Throws for a service built without an app, such as the default one in Services.
     */
    val application: Application
        get() = app ?: throw IllegalStateException("Application context is not attached")

    val isForeground: Boolean
        get() = started > 0

    fun getContext(): Context = application

    fun getContextOrNull(): Context? = app

    /**
     * A finishing or destroyed activity reads as none.
     */
    fun getActivityOrNull(): Activity? =
        activityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        try {
            // Errors from relaunch handling are swallowed, so they cannot break the app's activity
            // creation.
            AdLifecycleUtils.restartOnLaunch(activity)
        } catch (ignored: Throwable) {
        }
    }

    override fun onActivityStarted(activity: Activity) {
        started++
        if (started == 1 && wasInBackground) {
            wasInBackground = false
            Services.returnToAppAd?.onReturn(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
        Services.onActivityResumed()
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // The count never drops below 0. Reaching 0 counts as the background only when the stop is
        // not from a configuration change, so a rotation shows no return ad.
        if (started > 0) started--
        if (started == 0 && !activity.isChangingConfigurations) wasInBackground = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the tracked activity clears the reference; another activity's destruction leaves
        // it.
        if (activityRef?.get() == activity) activityRef = null
    }
}
