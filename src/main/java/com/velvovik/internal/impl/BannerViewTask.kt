/*
 * Runnable that applies one banner outcome to a BannerView. It binds the content, then destroys
 * the ad or reports the error when an error is set, and otherwise shows fallbackResult or the
 * view's next content.
 */
package com.velvovik.internal.impl

import ads.AdError
import com.velvovik.internal.content.BaseAdContent
import cas.CASBannerView

internal class BannerViewTask(
    private val bannerView: BannerView,
    private val listener: BaseAdContent? = null,
    private val error: AdError? = null,
    private val destroyOnly: Boolean = false,
    private val fallbackResult: BaseAdContent? = null
) : Runnable {

    override fun run() {
        listener?.bindView(bannerView)
        if (error != null) {
            if (destroyOnly) bannerView.destroyAd()
            else bannerView.adListener?.onAdViewFailed(bannerView as CASBannerView, error)
        } else {
            (this.fallbackResult ?: bannerView.nextContent())?.let {
                bannerView.showContent(it)
            }
        }
    }

}
