package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationUnit

/** Told of each unit's progress: state 1 bidding, 2 waterfall. */
interface UnitListener {
    fun onUnitEvent(unit: MediationUnit, state: Int)
}
