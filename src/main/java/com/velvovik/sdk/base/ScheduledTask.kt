package com.velvovik.sdk.base

import android.os.Handler

/**
 * A task on the main scheduler; while active after a delayed run, it runs again after the same
 * delay.
 */
interface ScheduledTask : Runnable {
    val isActive: Boolean
    fun cancel()
    fun setHandler(handler: Handler?)
}
