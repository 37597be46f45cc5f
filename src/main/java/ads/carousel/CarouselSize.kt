package ads.carousel

/**
 * Sizes worked out by [CarouselAdLayout.computeCarouselSize]: the carousel's own size in pixels,
 * the first element's size, the preferred (clamped) size and whether the hints were fixed pixels.
 */
data class CarouselSize(
    val width: Int,
    val height: Int,
    val elementWidth: Int,
    val elementHeight: Int,
    val preferredWidth: Int,
    val preferredHeight: Int,
    val fixed: Boolean,
)
