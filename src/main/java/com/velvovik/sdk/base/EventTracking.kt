package com.velvovik.sdk.base

import android.os.Bundle

/**
 * The analytics trackers the library's events are sent to.
 */
object EventTracking {

    val trackers: MutableList<Tracker> = java.util.concurrent.CopyOnWriteArrayList()

    interface Tracker {
        fun logEvent(eventName: String, content: Bundle)
    }
}
