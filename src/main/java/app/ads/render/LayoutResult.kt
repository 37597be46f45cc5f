package app.ads.render

/**
 * Final measured size of a laid-out ad, with optional coordinates and whether the size was
 * clamped.
 */
internal data class LayoutResult(
    val finalWidth: Int, val finalHeight: Int, val coordinates: AdCoordinates?, val isClamped: Boolean
)
