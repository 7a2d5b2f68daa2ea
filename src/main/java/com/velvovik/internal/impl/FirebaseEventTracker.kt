/*
 * Sends analytics events to FirebaseAnalytics through reflection. The first call looks up
 * getInstance and logEvent, and the resulting instance and method are cached for every later call.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.os.Bundle
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.EventTracking
import com.google.firebase.analytics.FirebaseAnalytics
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class FirebaseEventTracker : EventTracking.Tracker {

    @JvmField
    var firebaseInstance: Any? = null

    @JvmField
    var logEventMethod: Method? = null

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    override fun logEvent(eventName: String, content: Bundle) {
        // This setup runs only while no instance is cached and uses the context from
        // Services.contextService. Any reflection failure reaches the caller, as declared.
        if (firebaseInstance == null) {
            val context = Services.contextService.getContext()
            // Get the FirebaseAnalytics instance
            val firebaseAnalyticsClz = FirebaseAnalytics::class.java
            val method = firebaseAnalyticsClz.getMethod("getInstance", Context::class.java)
            // getInstance is static, so it is invoked with a null receiver. A null result throws
            // here and leaves firebaseInstance null, so the next call retries the setup.
            val instance = method.invoke(null, context)!!
            firebaseInstance = instance

            // Cache the logEvent method
            logEventMethod = firebaseAnalyticsClz.getMethod(
                "logEvent", String::class.java, Bundle::class.java
            )
        }
        firebaseInstance?.let {
            logEventMethod?.invoke(it, eventName, content)
        }
    }
}
