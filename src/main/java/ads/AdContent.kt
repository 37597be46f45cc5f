package ads

/**
 * The "elements" of an image, video or multi ad. value is the media URL; the first five
 * parameters are positional in the adapters, the rest default.
 */
data class AdContent(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
    val destinationUrl: String? = null,
    val landingProductList: List<LandingProductList>? = null,
    val videoProgressSec: Int? = null,
    val closeButtonSec: Int? = null,
    /** URL the player plays; a parsed ad's media URL is its value. */
    val videoUrl: String = value,
) {
    /** Media URL read by the renderers: the parsed value. */
    val url: String get() = value
}
