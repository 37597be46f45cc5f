package app.ads.render

import android.content.Context
import ads.CrtAdItem
import ads.PdaAd
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdVerticalView

class VerticalAdRenderTask(
    private val verticalView: PDAAdVerticalView,
    private val adItem: CrtAdItem,
    private val context: Context,
    private val clientUbid: String
) {
    suspend fun render() {
        // Clears any previous content so repeated renders never stack views.
        verticalView.removeAllViews()
        val pdaItem = adItem as? PdaAd
        if (pdaItem != null) {
            val screenHeightWidth = verticalView.screenHeightWidth
            // screenHeightWidth is (height, width); the order must match when destructuring.
            val (screenHeight, screenWidth) = listOf(
                screenHeightWidth.first.toInt(),
                screenHeightWidth.second.toInt()
            )
            // An explicit adWidth wins; otherwise the full screen width is used, e.g. no adWidth
            // on a 1080-wide screen gives 1080.
            val widthVal: Int =
                verticalView.adWidth ?: screenWidth
            // Size is derived from width and adCount only; passing null leaves the third input
            // unset.
            val adSizeVal = BaseAdView.computeAdSize(
                widthVal,
                verticalView.adCount,
                null
            )
            verticalView.addView(
                verticalView.adLoader.createPdaView(
                    context,
                    clientUbid,
                    pdaItem,
                    verticalView.adType,
                    adSizeVal.width,
                    adSizeVal.height,
                    verticalView.customStyle,
                    verticalView.title,
                    verticalView.adLimit,
                    verticalView.contentView,
                    VerticalAdClickForwarder(verticalView, pdaItem),
                    VerticalViewLoadForwarder(verticalView)
                )
            )
        } else {
            verticalView.showPlaceholder(context)
        }
    }
}
