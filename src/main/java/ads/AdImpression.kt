package ads

/**
 * What an impression reports. [cpm] is in USD per thousand impressions; priceAccuracy is 0 floor,
 * 1 bid, 2 undisclosed.
 */
interface AdImpression {
    val adType: AdType
    val network: String
    val identifier: String
    val creativeIdentifier: String?
    val priceAccuracy: Int
    val cpm: Double
}
