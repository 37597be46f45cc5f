/*
 * Builds a horizontal RecyclerView carousel of multiAds inside a new FrameLayout and attaches it
 * to carouselView. The carousel layout computes a size from the view's width, height and first ad.
 * That size sets the recycler height and the per-item limits passed to ListAdAdapter. The recycler
 * is stored on the layout as multiCarouselView before the frame, indicator and scroll-listener
 * steps, which all read it back from there. The frame is added to carouselView only at the end.
 */
package app.ads.render

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import ads.MultiAd
import ads.carousel.CarouselAdLayout
import ads.carousel.ListAdAdapter
import ads.carousel.SpacingDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.MultiAdCarouselView

/**
 * Builds the RecyclerView-based multi-ad carousel layout.
 *
 * Requires ``androidx.recyclerview``.
 *
 * @property carouselView the :class:`MultiAdCarouselView` to populate
 * @property context Android context
 * @property multiAds list of :class:`MultiAd` ad data items
 */
class MultiAdCarouselBuilder(
    private val carouselView: MultiAdCarouselView,
    private val context: Context,
    private val multiAds: List<MultiAd>,
) {

    /**
     * Construct the carousel layout and attach it to [carouselView].
     */
    fun build() {
        val layout = carouselView.carouselLayout

        val frameLayout = FrameLayout(context)

        // An empty multiAds list passes a null first ad here.
        val size = layout.computeCarouselSize(
            context, carouselView.carouselWidth, carouselView.carouselHeight,
            false, null, multiAds.firstOrNull(),
        )
        val adWidth = size.preferredWidth
        val adHeight = size.preferredHeight
        val isPx = size.fixed

        val recycler = RecyclerView(context)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The width wraps the items, while the height is fixed to the computed carousel height.
        recycler.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size.height)
        recycler.layoutManager = layoutManager

        // Set before the adapter is created, and read back below when the scroll listener is
        // attached.
        layout.singleMode = false
        recycler.adapter = ListAdAdapter(
            carouselHost = layout,
            context = context,
            items = multiAds,
            maxWidth = adWidth,
            maxHeight = adHeight,
            isPx = isPx,
            badgeText = carouselView.adLabelText,
            badgeStyle = carouselView.adLabelAlignment,
            onItemClick = carouselView.adClickedListener,
            onItemBound = carouselView.onViewLoadListener,
        )
        layout.multiCarouselView = recycler

        // Ten density-independent pixels converted to whole pixels; at density 2.625 that is
        // 26.25, truncated to 26.
        val spacingDecoration = SpacingDecoration((10 * context.resources.displayMetrics.density).toInt())
        recycler.addItemDecoration(spacingDecoration)

        frameLayout.addView(layout.multiCarouselView)
        layout.addIndicators(context, frameLayout, multiAds, null)

        layout.attachScrollListener(layout.singleMode, layout.multiCarouselView)

        carouselView.addView(frameLayout)
    }


}
