/*
 * AdImpression as plain values; the subclass copies the agent's type, network, unit identifier,
 * creative, accuracy and cpm once, at construction, so later changes to the agent do not show up.
 */
package com.velvovik.internal.content

import ads.AdType
import com.velvovik.mediation.InterstitialAd

internal open class AdImpressionData(
    override val adType: AdType,
    override val network: String,
    override val identifier: String,
    override val creativeIdentifier: String?,
    override val priceAccuracy: Int,
    override val cpm: Double
) : ads.AdImpression

/**
 * The impression of an agent's ad.
 */
internal class AdImpression(agent: InterstitialAd) : AdImpressionData(
    agent.adType, agent.network, agent.networkInfo.identifier,
    agent.creativeIdentifier, agent.priceAccuracy, agent.cpm
)
