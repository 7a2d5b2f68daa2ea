/*
 * Prints tag, separator and message as one line at priority, under logTag or CAS.AI.
 */
package com.velvovik.internal.consent

import android.util.Log

internal object ConsentLog {
    fun log(tag: String, separator: String, message: String, priority: Int, logTag: String) {
        Log.println(priority, logTag.ifEmpty { "CAS.AI" }, tag + separator + message)
    }
}
