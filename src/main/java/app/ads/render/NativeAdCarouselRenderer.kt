package app.ads.render

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import ads.nativeview.ErrorMessages
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdCarouselView

/**
 * Renders a carousel of native ads into a :class:`NativeAdCarouselView`.
 *
 * Delegates ad rendering to the carousel controller's native manager and
 * falls back to an empty layout when rendering fails.
 *
 * @property carouselView the :class:`NativeAdCarouselView` to populate
 * @property nativeAds the list of native ad data objects
 * @property context Android context for constructing views
 */
@Suppress("UnusedPrivateProperty")
class NativeAdCarouselRenderer(
    private val carouselView: NativeAdCarouselView,
    private val nativeAds: List<Any>,
    private val context: Context,
) {

    /**
     * Render the carousel of native ads.
     */
    fun render() {
        // Earlier content is cleared so that each render leaves exactly one child layout.
        carouselView.removeAllViews()

        // The second element of the pair is 80% of the screen height.
        val maxScreenHeight = carouselView.screenHeightWidth.second
        // A null height falls back to that screen height.
        val adHeight: Int = if (carouselView.adHeight != null) carouselView.adHeight!! else maxScreenHeight

        val size = BaseAdView.computeAdSize(adHeight, carouselView.adWidth, null)
        val layout = try {
            FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The frame is registered with the controller before the carousel view is created
                // inside it.
                carouselView.controller.pendingViews.add(this)
                addView((carouselView.controller.nativeManager.createCarouselAdView(
                    context,
                    nativeAds,
                    carouselView.adType,
                    size.width,
                    size.height,
                    carouselView.adLabelText,
                    carouselView.adLabelAlignment,
                    carouselView.customStyle,
                    carouselView.customCtaView,
                    carouselView.customBadgeView,
                    carouselView.adClickedListener,
                    carouselView.onViewLoadListener,
                    carouselView.controller.nativeManager
                )))
            }
        } catch (e: Exception) {
            // On failure the error is reported with the exception message appended, and an empty
            // frame is used instead.
            carouselView.controller.reportError(
                ErrorMessages.appendMessage(e, StringBuilder("Failed to render native ad carousel view: ")), e
            )
            FrameLayout(context)
        }

        // Something is always added, either the carousel or the empty frame, so the view ends up
        // with a child either way.
        carouselView.addView(layout)
    }
}
