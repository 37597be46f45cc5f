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
            // Despite its name, screenHeightWidth is (width, height); the order must match when
            // destructuring.
            val (maxScreenWidth, maxScreenHeight) = listOf(
                screenHeightWidth.first.toInt(),
                screenHeightWidth.second.toInt()
            )
            // An explicit adHeight wins; otherwise 80% of the screen height is used, e.g. no
            // adHeight on a 2400-high screen gives 1920.
            val heightVal: Int =
                verticalView.adHeight ?: maxScreenHeight
            // Size is derived from height and width only; passing null leaves the coordinates
            // unset.
            val adSizeVal = BaseAdView.computeAdSize(
                heightVal,
                verticalView.adWidth,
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
                    verticalView.pdaAdCustomStyle,
                    verticalView.adLabelText,
                    verticalView.adLabelAlignment,
                    verticalView.customBadgeView,
                    VerticalAdClickForwarder(verticalView, pdaItem),
                    VerticalViewLoadForwarder(verticalView)
                )
            )
        } else {
            verticalView.showPlaceholder(context)
        }
    }
}
