package ads.carousel

import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll listener: on every scroll, lets the host update which item is centered.
 */
internal class ScrollVisibilityListener(
    private val carouselHost: CarouselAdLayout,
    private val pauseOnScroll: Boolean
) : RecyclerView.OnScrollListener() {
    /**
     * This runs on every scroll delta, so the host's update is called often while scrolling.
     */
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        carouselHost.updateCenteredItem(pauseOnScroll)
    }
}
