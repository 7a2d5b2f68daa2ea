/*
 * Holds the session's targeting values, which stay null or 0 until set.
 */
package com.velvovik.internal.services

import java.util.UUID

internal class Targeting {
    var userId: String? = null
    var compositeUserId: String? = null
    var countryISO: String? = null
    var region: String? = null
    var yearOfBirth = 0
    var gender = 0
    var ageKeywords: HashSet<String>? = null
    var interestsKeywords: HashSet<String>? = null
    var iapKeywords: HashSet<String>? = null

    /**
     * Replaces any id set before, including one taken from the builder.
     */
    fun generateUserId() {
        userId = UUID.randomUUID().toString()
    }
}
