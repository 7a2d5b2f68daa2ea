package ads

/**
 * Load result of a single ad, such as the app-open ad.
 */
interface AdLoadListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdError)
}
