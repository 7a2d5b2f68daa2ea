package ads

/**
 * Load results of a manager's fullscreen ads.
 */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String?)
}
