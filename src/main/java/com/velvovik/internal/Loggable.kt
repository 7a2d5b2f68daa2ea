/*
 * Implementers supply the log tag through logTag.
 */
package com.velvovik.internal

interface Loggable {
    fun logTag(): String
}
