/*
 * Reads and writes the library's private SharedPreferences file. Enabled types are overwritten,
 * while default types, sizes and flags are bit masks that only gain bits.
 */
package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences

/**
 * The library's stored state: enabled ad types, banner sizes in use, flags and default types.
 */
internal object Preferences {

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("com.velvovik.ads.prefs", Context.MODE_PRIVATE)

    fun putEnabledTypes(preferences: SharedPreferences, types: Int) {
        preferences.edit().putInt("enabled_types", types).apply()
    }

    fun updateDefaultTypes(preferences: SharedPreferences, types: Int) {
        // The new bits are OR-ed into the stored ones: stored 1 with types 4 gives 5. No call here
        // clears a bit.
        preferences.edit().putInt("default_types", preferences.getInt("default_types", 0) or types).apply()
    }

    fun putSize(preferences: SharedPreferences, size: Int) {
        preferences.edit().putInt("sizes", preferences.getInt("sizes", 0) or size).apply()
    }

    fun putFlag(preferences: SharedPreferences, flag: Int) {
        preferences.edit().putInt("flags", preferences.getInt("flags", 0) or flag).apply()
    }
}
