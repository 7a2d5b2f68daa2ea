package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationInfo

internal object UnitOrder {
    /** Highest floor first; equal floors by priority level, highest first. */
    val comparator: (Pair<MediationInfo, Float>, Pair<MediationInfo, Float>) -> Int = { first, second ->
        val byFloor = second.second.compareTo(first.second)
        if (byFloor != 0) byFloor else second.first.priorityLevel().compareTo(first.first.priorityLevel())
    }
}
