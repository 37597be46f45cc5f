/*
 * Shows a fixed list of native ads as half-width cards in a RecyclerView and keeps a row of dot
 * indicators in step with it. Construction fills dotIndicatorContainer with one dot per ad.
 * onCreateViewHolder makes empty FrameLayout cards, and bindAd asks adViewFactory for a vertical
 * or horizontal ad view, puts it in the card and attaches a pre-draw listener. preDrawListeners
 * maps each ad view to its listener so that recycling, rebinding and release can detach it.
 * release, called on detach, also drops the callbacks and the factory.
 */
package app.layout

import ads.NativeAd
import ads.nativeview.AdImpressionTracker
import ads.nativeview.BaseNativeAdView
import ads.nativeview.DimensionUtils
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.view.toElementMap
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.models.enums.NativeAdStyle

class NativeAdAdapter(
    private val context: Context,
    private val adType: NativeAdStyle,
    private val totalWidth: Int,
    private val adSize: Int,
    val nativeAds: List<NativeAd>,
    private val placementId: String?,
    private val adStyleId: Int?,
    private val customStyle: NativeAdCustomStyle?,
    private var headerView: View?,
    private var footerView: View?,
    private var onAdClick: ((Map<String, Any?>) -> Unit)?,
    var onAdLoaded: ((Map<String, Any?>, String) -> Unit)?,
    private var adViewFactory: BaseNativeAdView?,
    val dotIndicatorContainer: LinearLayout,
    val impressionTracker: AdImpressionTracker
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index of the highlighted dot; it starts at 0 so the first dot is white, and
     * DotIndicatorScrollListener moves it.
     */
    var selectedPosition = 0
        set(value) {
            field = value
        }

    /**
     * A position already in this set gets no new pre-draw listener when bound again; this class
     * only reads it.
     */
    val boundPositions = mutableSetOf<Int>()

    /**
     * Each ad view with the listener registered on it, so the listener can be removed later; an
     * entry keeps its view referenced until it is removed.
     */
    private val preDrawListeners = mutableMapOf<View, ViewTreeObserver.OnPreDrawListener>()

    init {
        dotIndicatorContainer.removeAllViews()
        // One dot per ad, in ad order, so dot i matches adapter position i.
        nativeAds.forEachIndexed { index, _ ->
            val dot = TextView(context).apply {
                text = "•"
                textSize = 20f
                setTextColor(if (index == selectedPosition) Color.WHITE else Color.GRAY)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Left and right margins are both 4dp, reached through two conversion routes.
                val left = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 4f).toInt()
                val right = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4f,
                    context.resources.displayMetrics
                ).toInt()
                params.setMargins(left, 0, right, 0)
                layoutParams = params
            }
            dotIndicatorContainer.addView(dot)
        }
    }

    override fun getItemCount(): Int = nativeAds.size

    private fun bindAd(holder: NativeAdViewHolder, position: Int) {
        // Uses the holder's current adapter position rather than the position argument;
        // NO_POSITION means the holder is no longer tied to an item, so nothing is bound.
        val adPosition = holder.bindingAdapterPosition
        if (adPosition == RecyclerView.NO_POSITION) {
            return
        }

        val ad = nativeAds[adPosition]
        val horizontalMargin = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 8f)
        // Card width is half of totalWidth less 8dp, then turned into dp for the factory: with
        // totalWidth 1080 and density 2.75, 8dp is 22px, (1080 - 22) / 2 = 529px, and 529 / 2.75
        // truncates to 192dp.
        val itemWidth = ((totalWidth - horizontalMargin.toInt()) / 2)
        val itemWidthDp = (itemWidth / context.resources.displayMetrics.density).toInt()

        // When adViewFactory is null, as after release, or the factory gives null, this returns
        // before touching the container, so the card keeps what it held.
        val adView = when (adType) {
            NativeAdStyle.Vertical -> adViewFactory?.buildVerticalNativeAdView(
                context = context,
                nativeAd = ad,
                width = itemWidthDp,
                size = adSize,
                placementId = placementId,
                adStyleId = adStyleId,
                customStyle = customStyle,
                headerView = headerView,
                footerView = footerView,
                isVertical = true
            )

            NativeAdStyle.Horizontal -> adViewFactory?.buildHorizontalNativeAdView(
                context = context,
                nativeAd = ad,
                width = itemWidthDp,
                size = adSize,
                placementId = placementId,
                adStyleId = adStyleId,
                customStyle = customStyle,
                headerView = headerView,
                footerView = footerView,
                isVertical = true
            )
        } ?: return

        adView.setOnClickListener { view ->
            onItemClick(ad, view)
        }

        (adView.parent as? ViewGroup)?.removeView(adView)
        // A holder rebound without recycling still holds its old ad view; its listener goes with it,
        // as in onViewRecycled.
        for (i in 0 until holder.container.childCount) {
            removePreDrawListener(holder.container.getChildAt(i))
        }
        // Clearing first leaves exactly one ad view in each card.
        holder.container.removeAllViews()
        holder.container.addView(adView)

        // The listener is stored under its view so that recycling or a later rebind of this card
        // can unregister it.
        if (!boundPositions.contains(adPosition)) {
            val preDrawListener = LayoutPreDrawListener(adView, this, adPosition)
            adView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
            preDrawListeners[adView] = preDrawListener
        }
    }

    private fun onItemClick(ad: NativeAd, view: View) {
        onAdClick?.invoke(ad.toElementMap())
        // Each card registers its own click, as the single native views do (NativeAdManager).
        ad.uclid?.let { adViewFactory?.adTracker?.onAction(it, ad.cliUbid ?: "") }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // After this, bindAd returns early because the factory is gone, so no more ad views are
        // built.
        release()
    }

    fun release() {
        // Iterate over a copy, since removePreDrawListener removes entries from the map
        preDrawListeners.keys.toList().forEach(::removePreDrawListener)
        preDrawListeners.clear()
        headerView = null
        footerView = null
        onAdClick = null
        onAdLoaded = null
        adViewFactory = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Cards are half of totalWidth less 8dp, so two fit side by side, with an 8dp right, top
        // and bottom margin and no left margin.
        val horizontalMargin = DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
        val itemWidth =
            ((totalWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics).toInt()) / 2)

        val container = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                rightMargin = horizontalMargin
                topMargin = horizontalMargin
                bottomMargin = horizontalMargin
            }
        }
        return NativeAdViewHolder(container)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindAd(holder as NativeAdViewHolder, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val nativeAdHolder = holder as NativeAdViewHolder
        super.onViewRecycled(holder)
        // Listeners are unregistered before the views leave the container, while each view's map
        // entry still points to its listener.
        for (i in 0 until nativeAdHolder.container.childCount) {
            removePreDrawListener(nativeAdHolder.container.getChildAt(i))
        }
        nativeAdHolder.container.removeAllViews()
        nativeAdHolder.container.setOnClickListener(null)
    }

    fun removePreDrawListener(view: View) {
        // Only views with a stored listener are affected; the entry is removed before
        // unregistering, so a second call for the same view does nothing, and exceptions from the
        // observer are caught and ignored.
        preDrawListeners.remove(view)?.let { listener ->
            try {
                view.viewTreeObserver.removeOnPreDrawListener(listener)
            } catch (e: Exception) {

            }
        }
    }

}
