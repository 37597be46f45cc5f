/*
 * Builds a banner ad into a BannerAdView, branching on the ad's config. Image and video ads are
 * each type-checked and URL-checked. They are then sized from the view's overrides or the ad's own
 * element size, clamped to the ad's size, and turned into either an image view loaded by
 * bannerLoader or a player layout from bannerPlayerManager. When ad label text is set, the content
 * is wrapped in an overlay layout of the same size; otherwise it is added directly. Because it
 * touches views directly, run belongs on the main thread.
 */
package app.ads.render

import android.content.Context
import android.widget.FrameLayout
import ads.AdRequestParams
import ads.AdType
import ads.ImageAd
import ads.VideoAd
import ads.carousel.ImageAdCallbackAdapter
import ads.carousel.ImageAdLoader
import ads.nativeview.DimensionUtils
import app.view.AdViewFactory
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.BaseAdView

internal class BannerAdRenderTask(
    private val view: BannerAdView,
    private val ad: AdRequestParams,
    private val context: Context,
    private val ubid: String
) {
    fun run() {
        // Clearing comes first, so a config outside the handled types leaves the view empty rather
        // than showing a placeholder.
        view.removeAllViews()
        when (ad.config) {
            AdType.IMAGE -> {
                val imageAd = ad as? ImageAd
                if (imageAd == null || imageAd.elements.url.isEmpty() || !view.isImageUrl(ad)) {
                    view.showPlaceholder(context)
                    return
                }
                // View overrides win per axis: with adHeight null, adWidth 320 and an ad of
                // 300x250, the target is 320 wide and 250 high.
                val targetHeight = view.adHeight ?: imageAd.elements.height
                val targetWidth = view.adWidth ?: imageAd.elements.width
                val szResult = BaseAdView.computeAdSize(targetHeight, targetWidth, null)
                // computeAdSize takes height before width, while clampSize takes width before
                // height and returns width first.
                val (clampedWidth, clampedHeight) = BaseAdView.clampSize(
                    szResult.width, szResult.height, imageAd.elements.width, imageAd.elements.height
                )
                val imageView = ImageAdLoader.createImageView(
                    context, clampedWidth, clampedHeight, szResult.isClamped
                )
                // The callback is set before loading starts so that the load result reaches
                // BannerAdLoadHandler.
                view.bannerLoader.adCallback = ImageAdCallbackAdapter(BannerAdLoadHandler(view))
                view.bannerLoader.loadImageAd(
                    imageAd, imageView, ubid, false,
                    BannerAdClickHandler(view, imageAd)
                )
                // Copied into a local so that the isNullOrEmpty check can smart-cast it to a
                // non-null String.
                val adLabelText = view.adLabelText
                if (!adLabelText.isNullOrEmpty()) {
                    val overlay = AdViewFactory.createOverlayLayout(
                        context, adLabelText, view.adLabelAlignment,
                        imageView.layoutParams.width, imageView.layoutParams.height,
                        imageView, null, false
                    )
                    view.addView(overlay)
                } else {
                    view.addView(imageView)
                }
            }
            // Parsed video ads carry VIDEO (AdTypeParser never yields VERTICAL_VIDEO), so both
            // take the video path.
            AdType.VIDEO, AdType.VERTICAL_VIDEO -> {
                val videoAd = ad as? VideoAd
                if (videoAd == null || videoAd.elements.url.isEmpty() || !view.isPlayableVideo(ad)) {
                    view.showPlaceholder(context)
                    return
                }
                val targetHeight = view.adHeight ?: videoAd.elements.height
                val targetWidth = view.adWidth ?: videoAd.elements.width
                val szResult = BaseAdView.computeAdSize(targetHeight, targetWidth, null)
                val (clampedWidth, clampedHeight) = BaseAdView.clampSize(
                    szResult.width, szResult.height, videoAd.elements.width, videoAd.elements.height
                )
                val videoContainer = view.bannerPlayerManager.createPlayerLayout(
                    context, videoAd, szResult.isClamped, clampedWidth, clampedHeight, ubid,
                    view.adClickedListener, view.onViewLoadListener
                )
                // A clamped size is used as is; otherwise each dimension goes through
                // DimensionUtils.convertDimension with unit argument 1 and is truncated by toInt.
                val finalWidth = if (szResult.isClamped) clampedWidth else DimensionUtils.convertDimension(context, 1, clampedWidth).toInt()
                val finalHeight = if (szResult.isClamped) clampedHeight else DimensionUtils.convertDimension(context, 1, clampedHeight).toInt()
                videoContainer.layoutParams = FrameLayout.LayoutParams(finalWidth, finalHeight).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.CENTER_VERTICAL
                }
                val adLabelText = view.adLabelText
                if (!adLabelText.isNullOrEmpty()) {
                    // The player layout goes in the overlay's second content slot, with null in
                    // the image slot that the image branch fills.
                    view.addView(
                        AdViewFactory.createOverlayLayout(
                            context, adLabelText, view.adLabelAlignment,
                            videoContainer.layoutParams.width, videoContainer.layoutParams.height,
                            null, videoContainer, false
                        )
                    )
                } else {
                    view.addView(videoContainer)
                }
            }
            else -> {}
        }
    }
}
