package com.velvovik.internal.mediation

import android.content.Context
import com.velvovik.mediation.InterstitialAd

/**
 * Told of an agent's load result.
 */
interface WaterfallContext {
    fun onAdLoaded(agent: InterstitialAd)
    fun onAdFailedToLoad(agent: InterstitialAd)
    fun getContext(): Context? = null
}
