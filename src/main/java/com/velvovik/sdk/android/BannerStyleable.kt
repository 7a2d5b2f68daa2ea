package com.velvovik.sdk.android

/**
 * The banner view's XML attributes: bannerSize 1 adaptive, 2 banner, 3 smart, 4 bookend, 5
 * leaderboard.
 */
object BannerStyleable {
    @JvmField
    val ATTRS: IntArray = R.styleable.CASBannerView
    @JvmField
    val AD_SIZE = R.styleable.CASBannerView_bannerSize
}
