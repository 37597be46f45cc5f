package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.NativeAdCarouselView

/**
 * Shows the fallback placeholder on a :class:`NativeAdCarouselView`.
 *
 * @property carouselView the :class:`NativeAdCarouselView` to show placeholder on
 * @property context Android context
 */
class NativeAdCarouselLoader(
    private val carouselView: NativeAdCarouselView,
    private val context: Context,
) {

    /**
     * Show the fallback placeholder.
     */
    fun load() {
        // This has the same effect as the refresher and only shows the placeholder.
        carouselView.showPlaceholder(context)
    }
}
