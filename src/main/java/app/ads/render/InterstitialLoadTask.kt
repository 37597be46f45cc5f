/*
 * Renders an interstitial from request parameters by branching on ad.config into an image or a
 * video path. Each path shows the view's placeholder when the ad is not of the matching class, has
 * a null or empty URL, or fails the view's image or playable check. Otherwise it takes the view's
 * configured width and height, falling back to the creative's own size. It passes them through
 * computeAdSize, stores the resulting coordinates back on the view, clamps the size against the
 * creative's dimensions and opens the popup. Any config other than IMAGE or VIDEO shows the
 * placeholder.
 */
package app.ads.render

import android.content.Context
import ads.AdRequestParams
import ads.AdType
import ads.ImageAd
import ads.VideoAd
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.InterstitialAdView

class InterstitialLoadTask(private val ad: AdRequestParams, private val interstitialView: InterstitialAdView, private val context: Context, private val cliUbid: String) {
    suspend fun load() {
        when (ad.config) {
            AdType.IMAGE -> {
                // If the config says IMAGE but the object is not an ImageAd, the cast gives null.
                // The URL check below then shows the placeholder.
                val imageAd = ad as? ImageAd
                val url = imageAd?.elements?.url
                if (url.isNullOrEmpty() || !interstitialView.isImageUrl(ad)) {
                    interstitialView.showPlaceholder(context)
                } else if (imageAd != null) {
                    // A configured view size wins. For example, a null adWidth with elements.width
                    // 300 gives a width of 300.
                    val width = interstitialView.adWidth ?: imageAd.elements.width
                    val height = interstitialView.adHeight ?: imageAd.elements.height
                    val adSizeResult = BaseAdView.computeAdSize(height, width, interstitialView.coordinates)
                    // Coordinates are written back before the popup call, so showInterstitial
                    // receives the computed position.
                    interstitialView.coordinates = adSizeResult.coordinates
                    val (clampedW, clampedH) = BaseAdView.clampSize(adSizeResult.width, adSizeResult.height, imageAd.elements.height, imageAd.elements.width)
                    // The popup takes the second pair value first.
                    interstitialView.popup.showInterstitial(
                        context, imageAd, cliUbid, clampedH, clampedW,
                        interstitialView.alignment, interstitialView.coordinates, adSizeResult.isClamped, interstitialView.adLabelText, interstitialView.adLabelAlignment,
                        interstitialView.adClickedListener, interstitialView.onViewLoadListener, interstitialAutoCloseDelaySec = imageAd.elements.closeButtonSec ?: 3
                    )
                }
            }

            AdType.VIDEO -> {
                val videoAd = ad as? VideoAd
                val url = videoAd?.elements?.url
                if (url.isNullOrEmpty() || !interstitialView.isPlayableVideo(ad)) {
                    interstitialView.showPlaceholder(context)
                } else if (videoAd != null) {
                    val width = interstitialView.adWidth ?: videoAd.elements.width
                    val height = interstitialView.adHeight ?: videoAd.elements.height
                    val adSizeResult = BaseAdView.computeAdSize(height, width, interstitialView.coordinates)
                    interstitialView.coordinates = adSizeResult.coordinates
                    val (clampedW, clampedH) = BaseAdView.clampSize(adSizeResult.width, adSizeResult.height, videoAd.elements.height, videoAd.elements.width)
                    // Unlike the image path, this passes null for the view-load listener. Both
                    // paths use a 3-second close delay when closeButtonSec is null.
                    interstitialView.popup.showInterstitial(
                        context, videoAd, cliUbid, clampedH, clampedW,
                        interstitialView.alignment, interstitialView.coordinates, adSizeResult.isClamped, interstitialView.adLabelText, interstitialView.adLabelAlignment,
                        interstitialView.adClickedListener, null, interstitialAutoCloseDelaySec = videoAd.elements.closeButtonSec ?: 3
                    )
                }
            }

            else -> interstitialView.showPlaceholder(context)
        }
    }
}
