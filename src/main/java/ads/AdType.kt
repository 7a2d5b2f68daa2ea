package ads

/**
 * Ad formats, each with its bit in the enabled-types mask.
 */
enum class AdType(val mask: Int) {
    Banner(1),
    Interstitial(2),
    Rewarded(4)
}
