/*
 * Handler that runs Runnables with error containment and can repeat them. schedule stores the
 * delay in the message, dispatchMessage hands it back to execute, and execute requeues an active
 * ScheduledTask. Exceptions are rethrown in test mode, and otherwise logged and reported.
 */
package com.velvovik.internal.impl

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.ScheduledTask

class CallHandler(looper: Looper) : Handler(looper) {

    fun execute(delay: Int, action: Runnable) {
        try {
            action.run()
            // Check if the action reschedules itself
            if (delay > 40 && action is ScheduledTask && action.isActive) {
                schedule(delay, action)
            }
        } catch (e: Throwable) {
            if (Services.isTestMode()) throw e
            try {
                Log.e("CAS.AI", "CallHandler: " + e.javaClass.name, e)
                // The report is tagged main when the current thread runs this handler's looper,
                // and internal otherwise.
                if (looper == Looper.myLooper()) {
                    Services.analytics.reportInternalException(e, "main")
                } else {
                    Services.analytics.reportInternalException(e, "internal")
                }
            } catch (ignored: Throwable) {
            }
        }
    }

    fun schedule(delay: Int, action: Runnable): ScheduledTask? {
        if (delay < 50) {
            // Below 50 ms, the action runs inline when the delay is under 1 and this thread owns
            // the looper. Otherwise it is posted, and no handle is returned.
            if (delay < 1 && looper == Looper.myLooper()) {
                execute(0, action)
            } else {
                post(action)
            }
            return null
        }

        val msg = Message.obtain(this, action)
        val task = if (action is ScheduledTask) {
            action.setHandler(this)
            action
        } else {
            // Plain actions get a HandlerTask handle, whose cancel removes the original Runnable
            // that is the message callback.
            HandlerTask(action, this)
        }
        msg.arg1 = delay
        try {
            if (sendMessageAtTime(msg, SystemClock.uptimeMillis() + delay)) {
                return task
            }
            Log.e("CAS.AI", "CallHandler send job failed. See warnings for information")
        } catch (e: IllegalStateException) {
            Log.e("CAS.AI", "CallHandler send job failed: " + e.javaClass.name, e)
        }
        return null
    }

    override fun dispatchMessage(msg: Message) {
        msg.callback?.let {
            execute(msg.arg1, it)
        }
    }
}
