package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.NativeAdCarouselView

/**
 * Shows the fallback placeholder on a :class:`NativeAdCarouselView`.
 *
 * @property carouselView the :class:`NativeAdCarouselView` to show placeholder on
 * @property context Android context
 */
class NativeAdCarouselRefresher(
    private val carouselView: NativeAdCarouselView,
    private val context: Context,
) {

    /**
     * Show the fallback placeholder.
     */
    fun refresh() {
        // Despite the name, this reloads no ads and only shows the placeholder.
        carouselView.showPlaceholder(context)
    }
}
