/*
 * Hands a video ad to the PIP view's adController for display. It passes the given pixel size
 * along with the view's own coordinates, label settings and listeners.
 */
package app.ads.render

import android.app.Activity

import ads.VideoAd

import com.ai.osmos.ads.views.PIPAdView

internal class PipAdShowCoroutine(
    private val activity: Activity?,
    private val pipAdView: PIPAdView,
    private val videoAd: VideoAd,
    private val cliUbid: String,
    private val width: Int,
    private val height: Int,
    private val adSize: LayoutResult
) {
    fun run() {
        // With a null activity nothing is shown and no fallback runs. isDimension carries
        // adSize.isClamped unchanged.
        activity?.let {
            pipAdView.adController.showPip(
                it,
                videoAd,
                cliUbid,
                widthPx = width,
                heightPx = height,
                adCoordinates = pipAdView.coordinates,
                adLabelText = pipAdView.adLabelText,
                adLabelAlignment = pipAdView.adLabelAlignment,
                isDimension = adSize.isClamped,
                onAdClick = pipAdView.adClickedListener,
                onViewLoad = pipAdView.onViewLoadListener
            )
        }
    }
}
