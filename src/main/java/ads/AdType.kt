package ads

/**
 * Kind of a parsed ad. IMAGE must stay first and VIDEO second: the interstitial popup switches on
 * the ordinal (0 image, 1 video).
 */
enum class AdType {
    IMAGE,
    VIDEO,
    REWARD_VIDEO,
    VERTICAL_VIDEO,
    CAROUSEL,
    MULTI_AD,
    PDA_AD,
    PRODUCT_LIST,
    NATIVE_AD,
    UNKNOWN;

    /**
     * Kept on the companion so callers can write AdType.parse(...) and get exactly AdTypeParser's
     * result.
     */
    companion object {
        /** Same mapping as [AdTypeParser.parse]. */
        fun parse(value: String?): AdType = AdTypeParser.parse(value)
    }
}
