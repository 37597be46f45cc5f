/*
 * Holds a width, a height, optional coordinates and a clamped flag.
 */
package app.ads.render

internal data class LayoutResult(
    val width: Int, val height: Int, val coordinates: AdCoordinates?, val isClamped: Boolean
)
