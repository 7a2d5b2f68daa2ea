/*
 * Cancel handle around a weakly held Runnable. Once the Runnable is collected, cancelled or run,
 * isActive is false and run does nothing.
 */
package com.velvovik.internal.impl

import android.os.Handler
import com.velvovik.internal.WeakRunnableRef
import com.velvovik.sdk.base.ScheduledTask
import java.lang.ref.WeakReference

class HandlerTask(work: Runnable, @JvmField var handler: Handler?) : ScheduledTask {

    val taskRef = WeakRunnableRef(WeakReference(work))

    override val isActive: Boolean
        get() = taskRef.ref?.get() != null && handler != null

    override fun cancel() {
        taskRef.ref?.get()?.let {
            handler?.removeCallbacks(it)
            taskRef.ref = null
        }
        handler = null
    }

    override fun setHandler(handler: Handler?) {
        this.handler = handler
    }

    override fun run() {
        // Runs at most once, because clearing both references afterwards makes isActive false.
        taskRef.ref?.get()?.run()
        // Release resources
        taskRef.ref = null
        handler = null
    }
}
