package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit

/**
 * A waterfall place priced at its floor, waiting for its agent (status 1).
 */
internal class FloorUnit(info: MediationInfo, floor: Double) : MediationUnit(info, floor) {
    init {
        statusCode = 1
    }
}
