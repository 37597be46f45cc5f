/*
 * Forwards a banner click to the view's click listener with the bound ad's element map, ignoring
 * the incoming data.
 */
package app.ads.render

import ads.ImageAd
import app.view.toElementMap
import com.ai.osmos.ads.views.BannerAdView

class BannerAdClickHandler(
    private val view: BannerAdView,
    private val bannerAd: ImageAd,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(data: Map<String, Any?>) {
        view.adClickedListener?.invoke(bannerAd.toElementMap())
    }
}
