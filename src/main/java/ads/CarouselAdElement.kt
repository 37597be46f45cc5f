/*
 * Pairs one carousel item's media with its destination URL.
 */
package ads

data class CarouselAdElement(
    val media: MediaElement,
    val destinationUrl: String,
)
