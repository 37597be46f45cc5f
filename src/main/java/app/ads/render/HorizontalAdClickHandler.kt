/*
 * Forwards a click on a horizontal native ad to the view's click listener with the bound ad's
 * element map; the incoming data map is unused.
 */
package app.ads.render

import ads.NativeAd
import app.view.toElementMap
import com.ai.osmos.ads.views.NativeAdHorizontalView

class HorizontalAdClickHandler(
    private val view: NativeAdHorizontalView,
    private val nativeAd: NativeAd,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(data: Map<String, Any?>) {
        view.adClickedListener?.invoke(nativeAd.toElementMap())
    }
}
