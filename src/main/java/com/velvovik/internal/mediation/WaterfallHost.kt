package com.velvovik.internal.mediation

import ads.AdSize
import ads.AdType
import com.velvovik.internal.Loggable
import com.velvovik.mediation.MediationUnit

/**
 * The manager of a unit: its ad type, size and log name, told when a unit is done.
 */
interface WaterfallHost : Loggable {
    val adType: AdType
    fun adSize(): AdSize?
    fun onUnitFailed(unit: MediationUnit)
}
