/*
 * Forwards a loaded banner ad's element map and cliUbid to the view's load listener, doing nothing
 * when none is set.
 */
package app.ads.render

import ads.ImageAd
import app.view.toElementMap
import com.ai.osmos.ads.views.BannerAdView

class BannerAdLoadHandler(
    private val view: BannerAdView,
) : (ImageAd, String) -> Unit {
    override fun invoke(loadedAd: ImageAd, cliUbid: String) {
        view.onViewLoadListener?.invoke(loadedAd.toElementMap(), cliUbid)
    }
}
