/*
 * Warnings are logged under tag CAS.AI, prefixed with the component's name.
 */
package com.velvovik.internal

import android.util.Log

interface NamedComponent {
    val name: String

    fun warning(message: String) {
        Log.w("CAS.AI", "$name: $message")
    }
}
