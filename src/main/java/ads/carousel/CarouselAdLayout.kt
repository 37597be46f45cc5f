package ads.carousel

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.CarouselAd
import ads.CarouselAdElement
import ads.MultiAd
import ads.nativeview.DimensionUtils
import app.ads.render.CarouselViewLoadForwarder
import app.ads.render.VideoViewHolder
import app.events2.VideoEventListener
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min

/**
 * Lays out a horizontal carousel of ad items with indicator dots, and tracks which item sits
 * nearest the centre so only that item's video plays.
 */
class CarouselAdLayout(coroutineScope: CoroutineScope, val adTracker: VideoEventListener) {
    val imageLoader = ImageAdLoader(coroutineScope, adTracker)
    val playerBinder = VideoPlayerManager(coroutineScope, adTracker)

    /**
     * Starts at -1 so the first centring pass always counts as a change and highlights a dot.
     */
    var currentPosition = -1
    var indicatorLayout: LinearLayout? = null
    lateinit var carouselView: RecyclerView
    lateinit var multiCarouselView: RecyclerView
    var singleMode = false


    fun createCarouselView(
        context: Context,
        width: Int?,
        height: Int?,
        carouselWidth: Int?,
        carouselHeight: Int?,
        adLabelText: String?,
        adLabelAlignment: Int?,
        cliUbid: String,
        adList: ArrayList<CarouselAdElement>,
        carouselAd: CarouselAd,
        onEvent: ((Map<String, Any?>?, Map<String, Any?>, String) -> Unit)?,
        carouselViewLoadForwarder: CarouselViewLoadForwarder?
    ): FrameLayout {
        val container = FrameLayout(context)
        val sizeInfo = computeCarouselSize(context, width, height, true, carouselAd, null)
        carouselView = RecyclerView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                sizeInfo.height
            )
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Set before the adapter is built, since the adapter receives this layout and may read
            // the mode.
            singleMode = true
            adapter = CarouselAdapter(
                this@CarouselAdLayout,
                context,
                adList,
                carouselAd,
                cliUbid,
                carouselWidth,
                carouselHeight,
                sizeInfo.preferredWidth,
                sizeInfo.preferredHeight,
                sizeInfo.elementWidth,
                sizeInfo.elementHeight,
                sizeInfo.fixed,
                adLabelText,
                adLabelAlignment,
                onEvent,
                carouselViewLoadForwarder
            )
        }

        // Ten dp converted to pixels with the screen density, for example 25 px at density 2.5.
        val padding = (10 * context.resources.displayMetrics.density).toInt()
        carouselView.addItemDecoration(SpacingDecoration(padding))

        container.addView(carouselView)
        addIndicators(context, container, null, adList)
        attachScrollListener( singleMode, carouselView)

        // The pre-draw listener and the detach cleanup listener refer to each other.
        val firstDrawListener = Ref.ObjectRef<CarouselImpressionPreDrawListener?>()
        val detachCleanupListener = Ref.ObjectRef<View.OnAttachStateChangeListener?>()
        firstDrawListener.element = CarouselImpressionPreDrawListener(container, this, carouselAd, cliUbid, detachCleanupListener)
        detachCleanupListener.element = PreDrawCleanupListener(firstDrawListener, container)
        container.addOnAttachStateChangeListener(detachCleanupListener.element!!)
        container.viewTreeObserver.addOnPreDrawListener(firstDrawListener.element!!)

        return container
    }

   
    fun addIndicators(
        context: Context,
        container: FrameLayout,
        multiItems: List<*>?,
        singleItems: ArrayList<*>?
    ) {
        indicatorLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // The margin is in raw pixels, not dp.
                bottomMargin = 16
            }
        }
    

        (multiItems ?: singleItems)?.forEach { _ ->
            indicatorLayout?.apply {
                val dot = TextView(context).apply {
                    text = "•"
                    textSize = 20f
                    setTextColor(Color.GRAY)
                }
                addView(dot)
            }
        }
        container.addView(indicatorLayout)
    }

    fun attachScrollListener( isSingle: Boolean, recyclerView: RecyclerView) {
        // A new list (a view loaded again) starts with no item centred, so its first centring pass
        // counts as a change even at the position the previous list ended on.
        currentPosition = -1
        recyclerView.addOnScrollListener(ScrollVisibilityListener(this, isSingle))
        // Posted so the first centring runs after layout, when child positions and the view width
        // are known.
        recyclerView.post { updateCenteredItem(isSingle) }
    }

    fun updateCenteredItem(
        isSingle: Boolean
    ) {
        // multiCarouselView is lateinit, so calling this with isSingle false before it is assigned
        // throws.
        val recyclerView = if (isSingle) carouselView else multiCarouselView
        val centerX = recyclerView.width / 2

        // This stays -1 when no children are laid out, which then clears every dot's highlight.
        var closestPosition = -1
        var minDistance = Int.MAX_VALUE

        if (isSingle) {
            for (i in 0 until carouselView.childCount) {
                if (carouselView.childCount == 0) return
                val child = carouselView.getChildAt(i)
                val childCenterX = (child.left + child.width / 2)
                val distance = abs(childCenterX - centerX)
                if (distance < minDistance) {
                    minDistance = distance
                    closestPosition = carouselView.getChildAdapterPosition(child)
                }
            }
        } else {
            for (i in 0 until multiCarouselView.childCount) {
                if (multiCarouselView.childCount == 0) return
                val child = multiCarouselView.getChildAt(i)
                val childCenterX = (child.left + child.width / 2)
                val distance = abs(childCenterX - centerX)
                if (distance < minDistance) {
                    minDistance = distance
                    closestPosition = multiCarouselView.getChildAdapterPosition(child)
                }
            }
        }

        // Work only happens when the centred item changes, so repeated scroll callbacks at the
        // same position do nothing.
        if (closestPosition != currentPosition) {
            // The previous centred video is paused before the index moves on; after that, its
            // holder can no longer be found from currentPosition.
            val oldHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition)
            // Single and multi carousels both hold their videos in a VideoViewHolder.
            if (oldHolder is VideoViewHolder) oldHolder.playerView?.player?.playWhenReady = false

            currentPosition = closestPosition

            indicatorLayout?.apply {
                for (i in 0 until childCount) {
                    val dot = getChildAt(i) as? TextView ?: continue
                    // Dot index matches adapter position, so this assumes one dot per adapter item
                    // in the same order.
                    dot.setTextColor(if (i == currentPosition) Color.WHITE else Color.GRAY)
                }
            }

            bindHolderAt(recyclerView, currentPosition, isSingle)
        }
    }

    fun bindHolderAt(recyclerView: RecyclerView, position: Int, isSingle: Boolean) {
        val holder = recyclerView.findViewHolderForAdapterPosition(position)
        // Posting delays playback until the holder's views have been laid out.
        if (holder is VideoViewHolder) holder.frame.post { holder.playerView?.let { playerBinder.playExclusively(it) } }
    }


    /**
     * Derives the carousel and media view sizes from the ad and the optional width/height hints.
     *
     * - The bounds are 80% of the screen width and height.
     * - `elementWidth`/`elementHeight` come from the carousel ad's first element, or from the
     *   multi ad's elements, falling back to the bounds in dp.
     * - `preferredWidth`/`preferredHeight` are the hints clamped to the bounds; a missing width
     *   falls back to the width bound in dp, a missing height to `elementHeight`.
     * - `fixed` is true when both hints were given and either exceeds its bound.
     * - the returned `width`/`height` are the preferred sizes taken as pixels when `fixed`,
     *   otherwise converted from dp to pixels.
     */
    fun computeCarouselSize(
        context: Context,
        width: Int?,
        height: Int?,
        singleMode: Boolean,
        carouselAd: CarouselAd?,
        multiAd: MultiAd?,
    ): CarouselSize {
        // System resources give the whole-screen metrics, independent of this context's
        // configuration.
        val displayMetrics = Resources.getSystem().displayMetrics
        val maxWidth = (displayMetrics.widthPixels * 0.8f).toInt()
        val maxHeight = (displayMetrics.heightPixels * 0.8f).toInt()
        // The bounds are pixels, but element sizes and missing hints are taken as dp (converted
        // below and in the adapters), so a missing value falls back to the bound in dp.
        val density = context.resources.displayMetrics.density
        val maxWidthDp = (maxWidth / density).toInt()
        val maxHeightDp = (maxHeight / density).toInt()

        val firstItem = if (singleMode) carouselAd?.elements?.items?.firstOrNull() else null
        val elementWidth = if (singleMode) {
            firstItem?.media?.width ?: maxWidthDp
        } else {
            multiAd?.elements?.width ?: maxWidthDp
        }
        val elementHeight = if (singleMode) {
            firstItem?.media?.height ?: maxHeightDp
        } else {
            multiAd?.elements?.height ?: maxHeightDp
        }

        // Example: a 1080 px wide screen gives maxWidth 864, so a width hint of 1000 becomes 864;
        // a missing hint becomes 864 px in dp (288 at density 3).
        val preferredWidth = min(width ?: maxWidthDp, maxWidth)
        val preferredHeight = min(height ?: elementHeight, maxHeight)

        // When fixed is true, the preferred sizes are used as pixels; otherwise they are treated
        // as dp, so the same number can give a different on-screen size.
        val fixed = width != null && height != null &&
            (width > maxWidth || height > maxHeight)

        return CarouselSize(
            width = if (fixed) preferredWidth else DimensionUtils.toPixels(context, TypedValue.COMPLEX_UNIT_DIP, preferredWidth).toInt(),
            height = if (fixed) preferredHeight else DimensionUtils.toPixels(context, TypedValue.COMPLEX_UNIT_DIP, preferredHeight).toInt(),
            elementWidth = elementWidth,
            elementHeight = elementHeight,
            preferredWidth = preferredWidth,
            preferredHeight = preferredHeight,
            fixed = fixed,
        )
    }
}
