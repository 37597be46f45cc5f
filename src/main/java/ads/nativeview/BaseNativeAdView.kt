package ads.nativeview

import ads.NativeAd
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.events2.VideoEventListener
import app.layout.DotIndicatorScrollListener
import app.layout.NativeAdAdapter
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.enums.NativeAdLayoutType
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import lorveno.manager.AdManager

/**
 * Builds the SDK's native product cards (single, in a carousel, or as PDA products) from the
 * pieces in lorveno.manager: the card texts come from [AdManager.actionHelper]'s NativeAdViews,
 * the product image from its ImageAdLoader.
 *
 * The builders take their arguments in the order the views hold them: width and height in dp,
 * then the ad label text and its gravity, the style, the host's CTA view and its badge view.
 */
class BaseNativeAdView(
    val coroutineScope: CoroutineScope,
    val adTracker: VideoEventListener,
    val config: AdConfig
) {
    /**
     * Built from the same scope, tracker and config. setErrorCallback forwards to its action
     * helper and that helper's loader.
     */
    private val manager = AdManager(coroutineScope, adTracker, config)

    /**
     * Volatile so that a callback set on one thread is seen by reads on other threads.
     */
    @Volatile
    @JvmField
    var errorCallback: ErrorCallback? = null

    /** The cards built so far; [AdStates.destroy] empties them when the owning view goes away. */
    val adStates = AdStates()

    /**
     * An ArrayList so that buildCard can add each card. destroy strips each card's children before
     * dropping the references.
     */
    class AdStates : ArrayList<FrameLayout>() {
        fun destroy() {
            forEach { it.removeAllViews() }
            clear()
        }
    }

    /**
     * The callback is set in three places. A part left out keeps whatever callback it had before.
     */
    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
        manager.actionHelper.errorCallback = callback
        manager.actionHelper.loader.errorCallback = callback
    }

    /**
     * Only drops the references. Unlike destroy, it leaves the cards' children and the manager
     * untouched.
     */
    fun clearAdState() = adStates.clear()

    /**
     * Empties every built card and the list, then resets the manager.
     */
    fun destroy() {
        adStates.destroy()
        manager.reset()
    }

    /**
     * One vertical card: badge row, product image, title, description, prices, rating, membership
     * price, delivery text and CTA, with the ad label on top. [isVertical] is true when the card
     * is one of many (carousel / product list): the host's single CTA view is then copied per card.
     */
    fun buildVerticalNativeAdView(
        context: Context,
        nativeAd: NativeAd,
        width: Int,
        size: Int,
        placementId: String?,
        adStyleId: Int?,
        customStyle: NativeAdCustomStyle?,
        headerView: View?,
        footerView: View?,
        isVertical: Boolean
    ): FrameLayout = buildCard(
        context, nativeAd, width, size, placementId, adStyleId, customStyle, headerView, footerView,
        isVertical, LinearLayout.VERTICAL
    )

    /** Same card with the image on the left and the texts beside it. */
    fun buildHorizontalNativeAdView(
        context: Context,
        nativeAd: NativeAd,
        width: Int,
        size: Int,
        placementId: String?,
        adStyleId: Int?,
        customStyle: NativeAdCustomStyle?,
        headerView: View?,
        footerView: View?,
        isVertical: Boolean
    ): FrameLayout = buildCard(
        context, nativeAd, width, size, placementId, adStyleId, customStyle, headerView, footerView,
        isVertical, LinearLayout.HORIZONTAL
    )

    /**
     * The arguments go on by position: labelText lands in the placementId slot and labelGravity in
     * adStyleId, which buildCard reads as the label text and gravity.
     */
    fun createNativeView(
        context: Context, nativeAd: NativeAd, width: Int, height: Int, labelText: String?, labelGravity: Int?,
        customStyle: NativeAdCustomStyle?, ctaView: View?, badgeView: View?, isMany: Boolean
    ): FrameLayout = buildVerticalNativeAdView(
        context, nativeAd, width, height, labelText, labelGravity, customStyle, ctaView, badgeView, isMany
    )

    /**
     * Same positional hand-off as createNativeView, but to the horizontal card.
     */
    fun createHorizontalItemView(
        context: Context, nativeAd: NativeAd, width: Int, height: Int, labelText: String?, labelGravity: Int?,
        customStyle: NativeAdCustomStyle?, ctaView: View?, badgeView: View?, isMany: Boolean
    ): FrameLayout = buildHorizontalNativeAdView(
        context, nativeAd, width, height, labelText, labelGravity, customStyle, ctaView, badgeView, isMany
    )

    /** PDA product cards: the PDA style gives the layout type, size, text style and CTA button. */
    fun buildVerticalNativeAdViewByType(
        context: Context, nativeAd: NativeAd, layoutType: NativeAdLayoutType, width: Int, height: Int,
        nativeStyle: NativeAdCustomStyle, ctaButton: View?
    ): View = buildVerticalNativeAdView(
        context, nativeAd, width, height, null, null, nativeStyle.copy(adType = layoutType), ctaButton, null, true
    )

    /**
     * Passes no label and no badge, and isMany true, so the CTA is copied per card. The style is a
     * copy with adType set to layoutType.
     */
    fun buildHorizontalNativeAdViewByType(
        context: Context, nativeAd: NativeAd, layoutType: NativeAdLayoutType, width: Int, height: Int,
        nativeStyle: NativeAdCustomStyle, ctaButton: View?
    ): View = buildHorizontalNativeAdView(
        context, nativeAd, width, height, null, null, nativeStyle.copy(adType = layoutType), ctaButton, null, true
    )

    /**
     * The native carousel: a horizontal RecyclerView of cards ([NativeAdAdapter], two per width)
     * over a row of dots that follows the scroll; each card reports its own impression through
     * [AdImpressionTracker] and its click to [adClickedListener].
     */
    @Suppress("UNCHECKED_CAST")
    fun createCarouselAdView(
        context: Context,
        nativeAds: List<Any>,
        adType: NativeAdStyle,
        width: Int,
        height: Int,
        labelText: String?,
        labelGravity: Int?,
        customStyle: NativeAdCustomStyle?,
        ctaView: View?,
        badgeView: View?,
        adClickedListener: ((Map<String, Any?>) -> Unit)?,
        onViewLoadListener: ((Map<String, Any?>, String) -> Unit)?,
        nativeManager: BaseNativeAdView
    ): View {
        // Built before the adapter because the adapter takes the dots row.
        // DotIndicatorScrollListener updates the dots through the adapter.
        val dots = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Only NativeAd entries are kept; any other element of nativeAds is silently dropped.
        val adapter = NativeAdAdapter(
            context, adType, width, height, nativeAds.filterIsInstance<NativeAd>(), labelText, labelGravity,
            customStyle, ctaView, badgeView, adClickedListener, onViewLoadListener, nativeManager,
            dots, AdImpressionTracker(nativeManager)
        )
        // The list's width is fixed to width and its height wraps the cards.
        val recycler = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
            addOnScrollListener(DotIndicatorScrollListener(adapter))
            layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // List on top, dots centred beneath it.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(recycler)
            addView(dots, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { gravity = android.view.Gravity.CENTER_HORIZONTAL })
        }
    }

    /**
     * Example: widthDp 300 at density 2 gives widthPx 600. The vertical image is then 600 wide and
     * the horizontal one 200 (600 / 3). Without customStyle.mediaHeight the image is square.
     */
    private fun buildCard(
        context: Context, ad: NativeAd, widthDp: Int, heightDp: Int, labelText: String?, labelGravity: Int?,
        customStyle: NativeAdCustomStyle?, ctaView: View?, badgeView: View?, isMany: Boolean, orientation: Int
    ): FrameLayout {
        val pieces = manager.actionHelper.viewFactory
        val widthPx = DimensionUtils.toPixels(context, TypedValue.COMPLEX_UNIT_DIP, widthDp).toInt()
        val mediaWidth = if (orientation == LinearLayout.VERTICAL) widthPx else widthPx / 3
        // mediaHeight is given in dp and converted like the width.
        val mediaHeight = customStyle?.mediaHeight?.let { DimensionUtils.toPixels(context, TypedValue.COMPLEX_UNIT_DIP, it).toInt() }
            ?: mediaWidth
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(mediaWidth, mediaHeight)
        }
        // Loads only a non-null, non-empty URL. Otherwise the ImageView stays empty but keeps its
        // size.
        ad.imageUrl?.takeIf { it.isNotEmpty() }?.let { manager.actionHelper.loader.loadImageUrl(it, image) }
        val texts = LinearLayout(context).apply {
            this.orientation = LinearLayout.VERTICAL
            // Rows appear in the order added. The rating, membership and delivery rows depend only
            // on customLabel0/3/2 being non-null, so an empty string still adds its row.
            if (badgeView != null) addView(pieces.buildIconLayout(context, customStyle, badgeView))
            addView(pieces.buildTitleView(context, ad, customStyle))
            if (!ad.description.isNullOrEmpty()) addView(pieces.buildDescriptionView(context, ad, customStyle))
            addView(pieces.buildPriceRow(context, ad, customStyle))
            if (ad.customLabel0 != null) addView(pieces.buildRatingRow(context, ad, customStyle))
            if (ad.customLabel3 != null) addView(pieces.buildMembershipPriceView(context, ad, customStyle))
            if (ad.customLabel2 != null) addView(pieces.buildDeliveryView(context, ad, customStyle))
            // The CTA is attached to the texts column, after every other row.
            pieces.attachCtaButton(context, ad, ctaView, customStyle, this, isMany)
        }
        val body = LinearLayout(context).apply {
            this.orientation = orientation
            addView(image)
            // Horizontally, width 0 with weight 1 lets the texts take the space left beside the
            // image. Vertically they span the card.
            addView(texts, LinearLayout.LayoutParams(
                if (orientation == LinearLayout.VERTICAL) ViewGroup.LayoutParams.MATCH_PARENT else 0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ))
        }
        // The label is added after the body so that it draws on top. Each card is registered in
        // adStates for destroy.
        return FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(body)
            addView(pieces.buildLabel(context, labelText, labelGravity))
            adStates.add(this)
        }
    }
}
