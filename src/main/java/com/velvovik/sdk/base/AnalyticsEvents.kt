/*
 * Holds the names of analytics events, such as impressions and internal errors.
 */
package com.velvovik.sdk.base

object AnalyticsEvents {
    const val EVENT_AD_SHOW_IMPRESSION = "ad_show"
    const val EVENT_AD_IMPRESSION = "ad_impression"
    const val EVENT_INTERNAL_ERROR = "ad_internal_error"
}
