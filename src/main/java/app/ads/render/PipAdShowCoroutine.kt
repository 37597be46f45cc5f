package app.ads.render

import android.app.Activity

import ads.VideoAd

import com.ai.osmos.ads.views.PIPAdView

internal class PipAdShowCoroutine(
    private val activity: Activity?,
    private val pipAdView: PIPAdView,
    private val info: VideoAd,
    private val adId: String,
    private val width: Int,
    private val height: Int,
    private val listener: LayoutResult
) {
    fun run() {
        // Without an activity nothing is shown and no listener is called.
        activity?.let {
            pipAdView.adController.showPip(
                it,
                info,
                adId,
                widthPx = width,
                heightPx = height,
                adCoordinates = pipAdView.coordinates,
                origin = pipAdView.adLabelText,
                seconds = pipAdView.adLabelAlignment,
                isDimension = listener.isClamped,
                trackVideoEvent = pipAdView.adClickedListener,
                onElementDetails = pipAdView.onViewLoadListener
            )
        }
    }
}
