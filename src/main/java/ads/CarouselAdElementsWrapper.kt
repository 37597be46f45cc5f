/*
 * Holds the mutable list of items that make up a carousel ad.
 */
package ads

data class CarouselAdElementsWrapper(
    val items: ArrayList<CarouselAdElement>
)
