/*
 * Banner view events, each with an empty default, so implementers override only the ones they
 * need.
 */
package ads

import cas.CASBannerView

interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView) {}
    fun onAdViewFailed(view: CASBannerView, error: AdError) {}
    fun onAdViewClicked(view: CASBannerView) {}
    fun onAdViewPresented(view: CASBannerView, info: AdImpression) {}
}
