package com.velvovik.sdk.base

import android.os.Looper
import com.velvovik.internal.impl.CallHandler
import java.util.concurrent.Callable

/**
 * Runs work on the main thread through the library's [CallHandler].
 */
object MainThreadExecutor {

    val scheduler: CallHandler by lazy { CallHandler(Looper.getMainLooper()) }

    fun post(action: Runnable) {
        scheduler.post(action)
    }

    /**
     * Runs [action] after [delay] ms; a [Callable] task is run through its call().
     */
    fun postDelayed(delay: Long, action: Runnable) {
        if (action is Callable<*>) scheduler.postDelayed({ action.call() }, delay) else scheduler.postDelayed(action, delay)
    }

    /**
     * Runs [action] at once on the main thread, or posts it from another thread.
     */
    fun execute(action: Runnable) {
        if (Looper.myLooper() == scheduler.looper) scheduler.execute(0, action) else scheduler.post(action)
    }
}
