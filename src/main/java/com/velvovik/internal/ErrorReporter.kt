/*
 * Logs an error's class name after prefix, under tag or CAS.AI when tag is empty.
 */
package com.velvovik.internal

import android.util.Log

internal object ErrorReporter {
    fun report(e: Throwable, prefix: String, tag: String, cause: Throwable) {
        Log.e(tag.ifEmpty { "CAS.AI" }, prefix + e.javaClass.name, cause)
    }
}
