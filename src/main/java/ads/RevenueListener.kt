package ads

/**
 * An [AdCallback] that is also told the revenue of each impression.
 */
interface RevenueListener : AdCallback {
    fun onAdRevenuePaid(ad: AdImpression)
}
