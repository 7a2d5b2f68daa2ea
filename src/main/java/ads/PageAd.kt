package ads

/**
 * The app's own ad, shown when no network fills.
 */
class PageAd(
    val headline: String,
    val description: String,
    val destinationUrl: String,
    val imageUrl: String?,
    val iconUrl: String?
)
