/*
 * Builds the Android view trees for PDA ads and owns the helpers that load their media. The two
 * public builders size a white FrameLayout from screen and dp limits. They place an optional hero
 * creative (image, video or card carousel, made by createAdItemView) above or beside a
 * RecyclerView of products, then stack a badge and a call-to-action label on top. Each builder
 * catches its own exceptions, passes them to reportError and returns an empty view instead. The
 * three helper objects, the tracker and errorCallback are shared by all views one instance builds;
 * release or clearState detaches callbacks once the host is done.
 */
package app.ads.render

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import ads.AdContent
import ads.CarouselAdElement
import ads.ImageAd
import ads.NativeAd
import ads.PdaAd
import ads.VideoAd
import ads.nativeview.BaseNativeAdView
import ads.carousel.ImageAdLoader
import ads.carousel.VideoPlayerManager
import ads.errors.ErrorCode
import ads.errors.ServiceException
import app.events2.VideoEventListener
import app.view.AdViewFactory
import app.view.SpacingItemDecoration
import app.view.isHalfVisible

/**
 * Renderer for PDA ads: builds the ad layouts and manages their lifecycle.
 */
class PdaAdRenderer(
    coroutineScope: CoroutineScope,
    val adTracker: VideoEventListener,
    config: AdConfig
) {
    /**
     * Shared by every ProductListAdapter this renderer creates, so product rows in all its views
     * use one manager. It is destroyed by release and reset by clearState.
     */
    val productAdManager = BaseNativeAdView(coroutineScope, adTracker, config)
    /**
     * Loads IMAGE hero creatives. Its adCallback is nulled by both clearState and release.
     */
    val imageLoader = ImageAdLoader(coroutineScope, adTracker)
    /**
     * Builds VIDEO hero players and is passed to AdViewFactory.updateCenteredItem when carousel
     * dots are refreshed. release frees it through safeRelease.
     */
    val videoRenderer = VideoPlayerManager(coroutineScope, adTracker)
    /**
     * Receives every error routed through reportError. While it is null, errors are dropped
     * without notice.
     */
    var errorCallback: ErrorCallback? = null

    /**
     * Clear all state and listeners
     */
    fun clearState() {
        // Nulling errorCallback first means any failure reported after this point reaches no
        // listener. This method only drops callbacks and manager state; the video player is not
        // released here.
        errorCallback = null
        productAdManager.setErrorCallback(null)
        productAdManager.clearAdState()
        imageLoader.adCallback = null
        videoRenderer.errorCallback = null
    }

    /**
     * Create vertical PDA ad view (LinearLayout with vertical orientation)
     */
    fun createVerticalView(
        context: Context,
        pdaAdData: PdaAd,
        nativeAdHeightDp: Int,
        nativeAdWidthDp: Int?,
        pdaAdStyle: PDAAdCustomStyle?,
        adCallToAction: String?,
        labelAlignment: Int?,
        tagImage: View? = null,
        onItemShown: ((Map<String, Any?>, String) -> Unit)? = null,
        onItemClick: ((Map<String, Any?>) -> Unit)? = null
    ): FrameLayout {
        // On any exception the error is reported and an empty FrameLayout is returned, so callers
        // always get a view they can attach.
        return try {
            val displayMetrics = context.resources.displayMetrics
            // Screen size comes from the system Resources, while dp conversion uses the context's
            // metrics. The caps are 97% of screen width and 80% of screen height; a 1080×2400 px
            // screen gives caps of 1047 and 1920 px.
            val screenWidthPx = Resources.getSystem().displayMetrics.widthPixels
            val screenHeightPx = Resources.getSystem().displayMetrics.heightPixels
            val maxScreenWidthPx = (screenWidthPx * 0.97f).toInt()
            val maxScreenHeightPx = (screenHeightPx * 0.8f).toInt()

            // The root width is converted from nativeAdHeightDp. At density 2.625, 400 dp becomes
            // 1050 px, which the next step caps to 1047 px on the example screen.
            val requestedWidthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, nativeAdHeightDp.toFloat(), displayMetrics
            ).toInt()
            val calculatedWidthPx = minOf(requestedWidthPx, maxScreenWidthPx)

            // True only when a style is given and its banner width or height, converted to px,
            // passes the matching screen cap. A missing banner dimension counts as 0 and never
            // exceeds. The flag only affects the IMAGE hero.
            val isBannerSizeExceeds = pdaAdStyle?.let { style ->
                val bannerWidthPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (style.bannerWidth ?: 0).toFloat(), displayMetrics
                ).toInt()
                val bannerHeightPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (style.bannerHeight ?: 0).toFloat(), displayMetrics
                ).toInt()
                bannerWidthPx > maxScreenWidthPx || bannerHeightPx > maxScreenHeightPx
            } ?: false

            // nativeAdWidthDp sets the hero item height, and the height cap is used when it is
            // null. The result is then capped by the width cap, so on the example screen a null
            // value gives min(1920, 1047) = 1047 px.
            val requestedHeightPx = nativeAdWidthDp?.let {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, it.toFloat(), displayMetrics).toInt()
            } ?: maxScreenHeightPx
            val calculatedItemHeightPx = minOf(requestedHeightPx, maxScreenWidthPx)

            // Main container
            val mainLayout = FrameLayout(context).apply {
                // The width is fixed and the height wraps, so the vertical view grows with the
                // hero and the product list.
                layoutParams = ViewGroup.LayoutParams(
                    calculatedWidthPx,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setBackgroundColor(Color.WHITE)
            }

            // Inner content container
            val contentLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            // createBadgeLayout handles its own failures and returns an empty RelativeLayout, so
            // this call never aborts the view.
            val badgeLayout = createBadgeLayout(context, tagImage)

            // Hero creative
            val hasHeroCreative = pdaAdData.elements?.value?.isNotEmpty() == true

            // A hero is shown with its declared type when the element has a non-empty value.
            // Otherwise a non-empty carousel card list gives a CAROUSEL hero, and with neither
            // only the product list is shown. A null type beside a non-empty value throws at the
            // !! and lands in the catch.
            val productImageRowView = if (hasHeroCreative || pdaAdData.elements?.carouselCards?.isNotEmpty() == true) {
                createAdItemView(
                    context = context,
                    pdaAd = pdaAdData,
                    adItemType = if (hasHeroCreative) pdaAdData.elements?.type!! else "CAROUSEL",
                    isBannerSizeExceeds = isBannerSizeExceeds,
                    isVertical = true,
                    width = calculatedWidthPx,
                    height = calculatedItemHeightPx,
                    customWidthDp = pdaAdStyle?.bannerWidth,
                    customHeightDp = pdaAdStyle?.bannerHeight,
                    onItemShown = onItemShown,
                    onItemClick = onItemClick
                )
            } else null

            // The hero is wrapped and centered horizontally, replacing the fixed size
            // createAdItemView set on its container.
            productImageRowView?.let {
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
                it.layoutParams = layoutParams
                contentLayout.addView(it)
            }

            // Product list recycler (vertical layout)
            val isHorizontalScroll =
                pdaAdStyle?.productScrollDirection == RecyclerView.HORIZONTAL
            // The list scrolls sideways only when the style asks for RecyclerView.HORIZONTAL. A
            // null style or any other value gives a vertical list spanning the width.
            val productListRecyclerView = RecyclerView(context).apply {

                if (isHorizontalScroll) {
                    val layoutManager = LinearLayoutManager(context, LinearLayout.HORIZONTAL, false)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    this.layoutManager = layoutManager
                } else {
                    val layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    this.layoutManager = layoutManager
                }
                // The adapter receives this renderer and the shared productAdManager. The caller's
                // click and first-bind callbacks are forwarded to it unchanged.
                val productAdapter = ProductListAdapter(
                    adViewHost = this@PdaAdRenderer, // Pass the renderer instance
                    context = context,
                    pdaAdData = pdaAdData,
                    productList = pdaAdData.elements.productList,
                    customStyle = pdaAdStyle,
                    baseNativeAdView = productAdManager, // Pass the manager instance
                    onProductClick = onItemClick,
                    onFirstBind = onItemShown
                )
                adapter = productAdapter
            }
            contentLayout.addView(productListRecyclerView)

            // Assemble root
            mainLayout.addView(contentLayout)
            // Children are added in the order content, badge, label. FrameLayout draws later
            // children on top, so the badge and label overlay the hero and list.
            mainLayout.addView(badgeLayout)

            // Add label if any
            val adLabel = createLabelView(context, adCallToAction, labelAlignment)
            // The label is added even without call-to-action text, because createLabelView then
            // returns a hidden view.
            mainLayout.addView(adLabel)

            mainLayout
        } catch (exception: Exception) {
            // Every failure here is reported as PARSING_ERROR, whatever its cause.
            reportError(
                "Error creating vertical PDA ad view: ${exception.message}",
                ErrorCode.PARSING_ERROR,
                exception
            )
            FrameLayout(context)
        }
    }

    /**
     * Create horizontal PDA ad view (LinearLayout with horizontal orientation)
     */
    fun createHorizontalView(
        context: Context,
        pdaAdData: PdaAd,
        nativeAdHeightDp: Int,
        nativeAdWidthDp: Int?,
        pdaAdStyle: PDAAdCustomStyle?,
        adCallToAction: String?,
        labelAlignment: Int?,
        tagImage: View? = null,
        onItemShown: ((Map<String, Any?>, String) -> Unit)? = null,
        onItemClick: ((Map<String, Any?>) -> Unit)? = null
    ): FrameLayout {
        // Sizing and the fallback match the vertical builder. The difference is that the root gets
        // a fixed height and the hero and product list sit side by side.
        return try {

            val displayMetrics = context.resources.displayMetrics
            val screenWidthPx = Resources.getSystem().displayMetrics.widthPixels
            val screenHeightPx = Resources.getSystem().displayMetrics.heightPixels
            val maxScreenWidthPx = (screenWidthPx * 0.97f).toInt()
            val maxScreenHeightPx = (screenHeightPx * 0.8f).toInt()

            val requestedWidthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, nativeAdHeightDp.toFloat(), displayMetrics
            ).toInt()
            val calculatedWidthPx = minOf(requestedWidthPx, maxScreenWidthPx)

            // The banner size is in dp, so it is converted before the px caps compare it, as in
            // the vertical view.
            val isBannerSizeExceeds = pdaAdStyle?.let { style ->
                val bannerWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (style.bannerWidth ?: 0).toFloat(), displayMetrics
                ).toInt()
                val bannerHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, (style.bannerHeight ?: 0).toFloat(), displayMetrics
                ).toInt()
                bannerWidth > maxScreenWidthPx || bannerHeight > maxScreenHeightPx
            } ?: false

            val requestedHeightPx = nativeAdWidthDp?.let {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, it.toFloat(), displayMetrics).toInt()
            } ?: maxScreenHeightPx
            val calculatedItemHeightPx = minOf(requestedHeightPx, maxScreenWidthPx)

            // Main container
            val mainLayout = FrameLayout(context).apply {
                // The height is fixed to the capped item height instead of wrapping, so both
                // columns share one height.
                layoutParams = ViewGroup.LayoutParams(
                    calculatedWidthPx,
                    calculatedItemHeightPx
                )
                setBackgroundColor(Color.WHITE)
            }

            // Inner horizontal container
            val contentLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            val badgeLayout = createBadgeLayout(context, tagImage)

            // Hero creative
            val hasHeroCreative = pdaAdData.elements?.value?.isNotEmpty() == true
            val productImageRowView = if (hasHeroCreative || pdaAdData.elements?.carouselCards?.isNotEmpty() == true) {
                createAdItemView(
                    context = context,
                    pdaAd = pdaAdData,
                    adItemType = if (hasHeroCreative) pdaAdData.elements?.type!! else "CAROUSEL",
                    isBannerSizeExceeds = isBannerSizeExceeds,
                    isVertical = false,
                    width = calculatedWidthPx / 2,
                    height = calculatedItemHeightPx,
                    customWidthDp = pdaAdStyle?.bannerWidth,
                    customHeightDp = pdaAdStyle?.bannerHeight,
                    onItemShown = onItemShown,
                    onItemClick = onItemClick
                )
            } else null

            // The hero column gets exactly half the root width at the full item height. With the
            // 1047 px example it is 523 px wide, and the product list takes the rest of the row.
            productImageRowView?.let {
                val layoutParams = LinearLayout.LayoutParams(
                    calculatedWidthPx / 2,
                    calculatedItemHeightPx
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
                it.layoutParams = layoutParams
                contentLayout.addView(it)
            }

            // Product list recycler (horizontal layout)
            val isHorizontalScroll =
                pdaAdStyle?.productScrollDirection == RecyclerView.HORIZONTAL

            // A horizontal list fills the height and wraps its width. A vertical list spans the
            // width and wraps its height.
            val productListRecyclerView = RecyclerView(context).apply {
                if (isHorizontalScroll) {
                    val layoutManager = LinearLayoutManager(context, LinearLayout.HORIZONTAL, false)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    this.layoutManager = layoutManager
                } else {
                    val layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)

                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    this.layoutManager = layoutManager
                }
                val productAdapter = ProductListAdapter(
                    adViewHost = this@PdaAdRenderer, // Pass the renderer instance
                    context = context,
                    pdaAdData = pdaAdData,
                    productList = pdaAdData.elements.productList,
                    customStyle = pdaAdStyle,
                    baseNativeAdView = productAdManager, // Pass the manager instance
                    onProductClick = onItemClick,
                    onFirstBind = onItemShown
                )
                adapter = productAdapter
            }
            contentLayout.addView(productListRecyclerView)

            // Assemble root
            mainLayout.addView(contentLayout)
            mainLayout.addView(badgeLayout)

            // The label is added last so it draws above the badge and content.
            val adLabel = createLabelView(context, adCallToAction, labelAlignment)
            mainLayout.addView(adLabel)
           mainLayout
        } catch (exception: Exception) {
            reportError(
                "Error creating horizontal PDA ad view: ${exception.message}",
                ErrorCode.PARSING_ERROR,
                exception
            )
            FrameLayout(context)
        }
    }

    /**
     * Clean up resources and clear callbacks and state
     */
    fun release() {
        // The product manager is destroyed and the video player released before callbacks are
        // cleared, so errors during those steps still reach errorCallback. If either throws, the
        // remaining steps, including clearState, are skipped and the error is reported.
        try {
            // Clean up nested managers
            productAdManager.destroy()
            videoRenderer.safeRelease()
            // Clear all callbacks and listeners
            imageLoader.adCallback = null
            videoRenderer.errorCallback = null

            // Clear internal state
            clearState()
        } catch (e: Exception) {
            // This report reaches a listener only if the failure happened before clearState nulled
            // errorCallback.
            reportError(
                "Error during cleanup: ${e.message}",
                ErrorCode.UNKNOWN,
                e
            )
        }
    }


    private fun updateDotsIndicator(
        recyclerView: RecyclerView,
        renderer: PdaAdRenderer,
        dotsContainer: LinearLayout
    ) {
        // Passes the recycler, the given renderer's video player and the dots row to
        // AdViewFactory.updateCenteredItem, which does the work. It is used for the first refresh
        // after layout.
        AdViewFactory.updateCenteredItem(
            recyclerView,
            renderer.videoRenderer,
            dotsContainer
        )
    }

    /**
     * Add pre-draw listener to track impressions for the product ad
     */
    fun addPreDrawListener(
        layout: FrameLayout,
        productAd: NativeAd,
        cliUbid: String
    ) {
        // Nothing is registered when the observer is no longer alive, so no impression is tracked
        // for that layout. Removal later reads layout.viewTreeObserver again instead of using this
        // captured observer, since Android may replace a view's observer and mark the old one
        // dead.
        val viewTreeObserver = layout.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            // lateinit lets the listener refer to itself, so it can unregister from inside its own
            // callback.
            lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                try {
                    // This check runs on each pre-draw until the layout first counts as half
                    // visible. The listener then removes itself, so each registration makes at
                    // most one trackImpression call.
                    if (layout.isHalfVisible()) {
                        // Without a uclid nothing is tracked, yet the listener is still removed,
                        // so a uclid set later is never used.
                        if (productAd.uclid != null)
                            adTracker.trackImpression(productAd.uclid!!, cliUbid)

                        // Remove the listener to avoid multiple calls
                        layout.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                    }
                    // Returning true lets the frame draw, because the listener only observes.
                    true
                } catch (exception: Exception) {
                    reportError(
                        "Error tracking product impression: ${exception.message}",
                        ErrorCode.UNKNOWN,
                        exception
                    )
                    // Remove the listener on error to prevent further exceptions
                    layout.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                    true
                }
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        }
    }


    fun createLabelView(
        context: Context,
        adCallToAction: String?,
        labelAlignment: Int?
    ): TextView {
        return try {
            // A null alignment defaults to TOP|START; the infix or binds tighter than ?:.
            val alignment = labelAlignment ?: Gravity.TOP or Gravity.START
            // Null or empty text yields a hidden TextView rather than null, so callers can add the
            // result unconditionally.
            if (!adCallToAction.isNullOrEmpty()) {
                TextView(context).apply {
                    this.text = adCallToAction
                    setTextColor(Color.WHITE)
                    textSize = 14f
                    setBackgroundColor(Color.parseColor("#66808080"))
                    setPadding(5, 5, 5, 5)
                    // Exactly Gravity.CENTER is replaced by TOP|START, so the label is never
                    // centered over the creative. Any other value, such as BOTTOM|END, is used as
                    // given. Padding and margins are raw pixels.
                    val gravity = if (alignment == Gravity.CENTER) Gravity.TOP or Gravity.START else alignment
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        gravity
                    ).apply {
                        setMargins(5, 5, 5, 5)
                    }
                }
            } else {
                TextView(context).apply {
                    text = ""
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                    visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            reportError(
                "Error setting ad label: ${e.message}",
                ErrorCode.PARSING_ERROR,
                e
            )
            // The fallback matches the empty-text case: a hidden, empty TextView.
            TextView(context).apply {
                text = ""
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
                visibility = View.GONE
            }
        }
    }

    fun createAdItemView(
        context: Context,
        pdaAd: PdaAd,
        adItemType: String,
        isBannerSizeExceeds: Boolean = false,
        isVertical: Boolean = false,
        width: Int,
        height: Int,
        customWidthDp: Int?,
        customHeightDp: Int?,
        onItemShown: ((Map<String, Any?>, String) -> Unit)? = null,
        onItemClick: ((Map<String, Any?>) -> Unit)? = null
    ): FrameLayout {
        return try {
            // The requested width is the style banner width, else the element's width, capped by
            // the width passed in; 300 with a width of 1047 gives 300. With no style width and no
            // element width, the !! throws and the catch returns an empty FrameLayout.
            val finalWidth = minOf(customWidthDp ?: pdaAd.elements.width!!, width)
            // itemHeight stays uncapped and sizes the vertical container, while finalHeight,
            // capped by height, sizes the media. A height of 1200 with a cap of 1047 gives a 1200
            // container and 1047 media.
            val itemHeight = customHeightDp ?: pdaAd.elements.height!!
            val finalHeight = minOf(itemHeight, height)

            val adItemContainer = FrameLayout(context).apply {
                // Vertical items get a fixed size, and horizontal items take the full given width
                // and wrap their height. Both callers replace these params when they add the item.
                layoutParams = ViewGroup.LayoutParams(
                    if(isVertical) finalWidth else width,
                    if(isVertical) itemHeight else ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(10, 10, 10, 10)
            }

            // Only IMAGE, VIDEO and CAROUSEL add content. Any other type string returns the padded
            // container empty.
            when (adItemType) {

                "IMAGE" -> {
                    // The hero is mapped to an ImageAd that carries this item's size instead of
                    // the element's own.
                    val imageAd = pdaAd.toImageAd(
                        finalHeight,
                        if (isVertical) finalWidth else width
                    )
                    val imageView = ImageAdLoader.createImageView(
                        context, if (isVertical) finalWidth else width,
                        finalHeight, isBannerSizeExceeds
                    ).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }

                    // The click callback is wrapped together with the mapped ImageAd, so clicks
                    // report that ad's data.
                    imageLoader.loadImageAd(
                        imageAd, imageView,
                        pdaAd.cliUbid?:"",
                        false,
                        AdDataCallback(onItemClick, imageAd)
                    )

                    adItemContainer.addView(imageView)
                }

                "VIDEO" -> {
                    // A horizontal item's width is already the caller's half of the ad, so the video
                    // takes it whole, as the image does.
                    val videoWidth = if (isVertical) finalWidth else width
                    val videoAd = pdaAd.toVideoAd(
                        finalHeight,
                        videoWidth
                    )

                    // The player gets the same width and height as the mapped VideoAd. It also
                    // gets the caller's shown callback and the click callback, wrapped with that
                    // VideoAd.
                    val videoView = videoRenderer.createPlayerLayout(
                        context,
                        videoAd,
                        false,
                        videoWidth,
                        finalHeight,
                        pdaAd.cliUbid ?: "",
                        VideoAdDataCallback(onItemClick, videoAd),
                        onItemShown
                    )
                    videoView.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    adItemContainer.addView(videoView)
                }

                "CAROUSEL" -> {
                    // Cards scroll horizontally and are centered vertically in the padded
                    // container. The adapter receives finalHeight and the raw style width, which
                    // may be null.
                    val carouselRecycler = RecyclerView(context).apply {

                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_VERTICAL
                        )

                        layoutManager = LinearLayoutManager(
                            context,
                            LinearLayout.HORIZONTAL,
                            false
                        )

                        adapter = PdaCarouselAdapter(
                            adViewHost = this@PdaAdRenderer,
                            context = context,
                            pdaAdData = pdaAd,
                            carouselCards = pdaAd.elements.carouselCards,
                            adKeyPrefix = pdaAd.cliUbid,
                            heightDp = finalHeight,
                            widthDp = customWidthDp
                        )

                        // The cards are spaced 10 dp apart, which is 30 px at density 3.
                        val spacingInPx =
                            (10 * context.resources.displayMetrics.density).toInt()

                        addItemDecoration(SpacingItemDecoration(spacingInPx))
                    }
                    adItemContainer.addView(carouselRecycler)

                    // --- Dots indicator ---
                    val dotsContainer = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        // The dots sit at the bottom center over the cards, 16 px above the
                        // container's bottom edge.
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                            bottomMargin = 16
                        }
                    }

                    // One gray dot is added per carousel card, so each dot's index matches a card
                    // position.
                    pdaAd.elements.carouselCards.forEach {
                        val dot = TextView(context).apply {
                            text = "•"
                            textSize = 20f
                            setTextColor(Color.GRAY)
                        }
                        dotsContainer.addView(dot)
                    }
                    adItemContainer.addView(dotsContainer)


                    // The scroll listener gets the same dots row, so the row can follow scrolling.
                    carouselRecycler.addOnScrollListener(
                        CarouselScrollListener(
                            recyclerView = carouselRecycler,
                            adViewHost = this@PdaAdRenderer,
                            carouselLayout = dotsContainer
                        )
                    )
                    // post defers the first update until after the recycler is attached and laid
                    // out. Here this is the renderer, because the lambda sits outside any apply
                    // block.
                    carouselRecycler.post {
                        updateDotsIndicator(carouselRecycler, this, dotsContainer)
                    }

                }
            }
            adItemContainer
        } catch (e: Exception) {
            reportError(
                "Error creating banner view: ${e.message}",
                ErrorCode.PARSING_ERROR,
                e
            )
            FrameLayout(context)
        }
    }

    // Badge layout doesn't depend on width/height
    fun createBadgeLayout(context: Context, tagImage: View?): RelativeLayout {
        // The badge row uses LinearLayout params that match the parent's width. A failure, such as
        // a tagImage that already has a parent, is reported and an empty RelativeLayout is
        // returned.
        return try {
            RelativeLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(10, 5, 10, 8)

                // A TextView badge keeps its natural size, and any other view is forced to 50×30
                // dp (100×60 px at density 2). Both branches pin the badge to the top end corner,
                // with ALIGN_PARENT_RIGHT set beside ALIGN_PARENT_END for layouts that ignore
                // start and end.
                tagImage?.let { badge ->
                    if (badge is TextView) {
                        badge.layoutParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_END)
                            addRule(RelativeLayout.ALIGN_PARENT_TOP)
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }
                    } else {
                        val defaultWidth = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            50f,
                            resources.displayMetrics
                        ).toInt()
                        val defaultHeight = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            30f,
                            resources.displayMetrics
                        ).toInt()

                        badge.layoutParams = RelativeLayout.LayoutParams(
                            defaultWidth,
                            defaultHeight
                        ).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_END)
                            addRule(RelativeLayout.ALIGN_PARENT_TOP)
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }
                    }

                    addView(badge)
                }
            }
        } catch (e: Exception) {
            reportError(
                "Error loading tag badge view: ${e.message}",
                ErrorCode.PARSING_ERROR,
                e
            )
            RelativeLayout(context)
        }
    }

    fun reportError(
        customMessage: String,
        error: ErrorCode,
        exception: Exception?
    ) {
        // The ServiceException carries the code and message and keeps the original exception as
        // its cause. It is handed to the listener, not thrown.
        val serviceException = ServiceException(
            errorCode = error.code,
            errorMessage = customMessage,
            cause = exception
        )

        // With no callback set, the error is silently dropped.
        errorCallback?.onError(
            serviceException.errorCode,
            serviceException.errorMessage,
            serviceException
        )
    }

    companion object {
        /**
         * Maps a PDA ad onto an ImageAd, copying its tracking and identity fields. Without a card,
         * the hero value and type (IMAGE when missing) are used at the target size. With a card,
         * its media value and type and its own width and height are used, and the target size is
         * ignored.
         */
        fun PdaAd.toImageAd(
            targetHeightDp:Int,
            targetWidthDp: Int,
            carouselAdElement: CarouselAdElement? = null
        ): ImageAd {
            return ImageAd(
                clientId = clientId,
                adUnit = adUnit,
                rank = rank,
                clickTrackingUrl = clickTrackingUrl,
                impressionTrackingUrl = impressionTrackingUrl,
                uclid = uclid,
                crt = crt,
                elements = if (carouselAdElement == null) {
                    AdContent(
                        value = elements.value ?: "",
                        height = targetHeightDp,
                        width = targetWidthDp,
                        type = elements.type ?: "IMAGE",
                    )
                } else {
                    AdContent(
                        value = carouselAdElement.media.value,
                        height = carouselAdElement.media.height,
                        width = carouselAdElement.media.width,
                        type = carouselAdElement.media.type,
                    )
                },
                cliUbid = cliUbid
            )
        }


        /**
         * The VideoAd counterpart of toImageAd. Without a card, the hero value is used at the
         * target size, and the type defaults to VIDEO when missing.
         */
        fun PdaAd.toVideoAd(
            targetHeightDp:Int,
            targetWidthDp: Int,
            carouselAdElement: CarouselAdElement? = null
        ): VideoAd {
            return VideoAd(
                clientId = clientId,
                adUnit = adUnit,
                rank = rank,
                clickTrackingUrl = clickTrackingUrl,
                impressionTrackingUrl = impressionTrackingUrl,
                uclid = uclid,
                crt = crt,
                elements = if (carouselAdElement == null) {
                    AdContent(
                        value = elements.value ?: "",
                        height = targetHeightDp,
                        width = targetWidthDp,
                        type = elements.type ?: "VIDEO",
                    )
                } else {
                    // Carousel video always takes the target size; the card's destination URL is
                    // its click-through, and the player plays the media value.
                    AdContent(
                        value = carouselAdElement.media.value,
                        height = targetHeightDp,
                        width = targetWidthDp,
                        type = carouselAdElement.media.type,
                        destinationUrl = carouselAdElement.destinationUrl
                    )
                },
                cliUbid = cliUbid
            )
        }
    }
}
