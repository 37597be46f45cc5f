/*
 * Load callback for the carousel loader: it ignores the map it receives and passes this ad's
 * element map and clientUbid to onViewLoadListener, if one is set.
 */
package app.ads.render

import ads.CarouselAd
import app.view.toElementMap
import com.ai.osmos.ads.views.CarouselAdView

class CarouselViewLoadForwarder(
    private val carouselView: CarouselAdView,
    private val adItem: CarouselAd,
    private val clientUbid: String
) : (Map<String, Any?>) -> Unit {
    override fun invoke(it: Map<String, Any?>) {
        carouselView.onViewLoadListener?.invoke(adItem.toElementMap(), clientUbid)
    }
}
