package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView

/**
 * Shows the fallback placeholder on a :class:`MultiAdCarouselView`
 * after rendering the carousel failed.
 *
 * @property carouselView the :class:`MultiAdCarouselView` to show placeholder on
 * @property context Android context
 */
class MultiAdCarouselLoader(
    private val carouselView: MultiAdCarouselView,
    private val context: Context,
) {

    /**
     * Show the fallback placeholder.
     */
    fun load() {
        // This runs after a failed render, so it must not depend on any state from the builder.
        carouselView.showPlaceholder(context)
    }
}
