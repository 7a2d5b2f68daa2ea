// Stand-in for the Google User Messaging Platform SDK, which is not served here: debug settings
// that pick the simulated geography used by the consent info update.
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings private constructor(
    /** 0 = disabled, 1 = EEA, 2 = not EEA. */
    val debugGeography: Int,
    val isForceTesting: Boolean,
    val testDeviceHashedIds: List<String>
) {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var debugGeography = 0
        private var forceTesting = false
        private val testDeviceHashedIds = ArrayList<String>()

        fun setDebugGeography(debugGeography: Int): Builder {
            this.debugGeography = debugGeography
            return this
        }

        fun setForceTesting(forceTesting: Boolean): Builder {
            this.forceTesting = forceTesting
            return this
        }

        fun addTestDeviceHashedId(hashedDeviceId: String): Builder {
            testDeviceHashedIds.add(hashedDeviceId)
            return this
        }

        fun build(): ConsentDebugSettings =
            ConsentDebugSettings(debugGeography, forceTesting, testDeviceHashedIds.toList())
    }
}
