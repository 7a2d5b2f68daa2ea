package ads

/**
 * Events of a shown ad.
 */
interface AdCallback {
    fun onShown(ad: AdImpression) {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}
    fun onComplete() {}
    fun onClosed() {}
}
