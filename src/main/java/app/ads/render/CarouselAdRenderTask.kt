/*
 * Builds the carousel through the view's carouselLoader, using the view's ad sizes, element sizes
 * and label settings, and adds the result as a child of carouselView. A CrtAdItem that is not a
 * CarouselAd gets the placeholder instead. CarouselAdCheckTask runs it on the main thread.
 */
package app.ads.render

import android.content.Context
import ads.CarouselAd
import ads.CrtAdItem
import com.ai.osmos.ads.views.CarouselAdView

class CarouselAdRenderTask(
    private val adItem: CrtAdItem,
    private val carouselView: CarouselAdView,
    private val context: Context,
    private val clientUbid: String
) {
    suspend fun render() {
        val carouselItem = adItem as? CarouselAd
        if (carouselItem != null) {
            // The loader's load callback is a CarouselViewLoadForwarder, which reports this item
            // and clientUbid to the view's onViewLoadListener.
            carouselView.addView(
                carouselView.carouselLoader.createCarouselView(
                    context,
                    carouselView.adWidth,
                    carouselView.adHeight,
                    carouselView.elementWidth,
                    carouselView.elementHeight,
                    carouselView.adLabelText,
                    carouselView.adLabelAlignment,
                    clientUbid,
                    carouselItem.elements.items,
                    carouselItem,
                    carouselView.itemClickedListener,
                    CarouselViewLoadForwarder(carouselView, carouselItem, clientUbid)
                )
            )
        } else {
            carouselView.showPlaceholder(context)
        }
    }
}
