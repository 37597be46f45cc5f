/*
 * Renders a carousel ad on the main thread through CarouselAdRenderTask, but only after three
 * checks in order: RecyclerView loads, adData["ad"] is a CrtAdItem, and its placementId carries
 * the carousel prefix. Each failed check shows the placeholder. Cancellation is rethrown, and any
 * other exception also ends in the placeholder.
 */
package app.ads.render

import android.content.Context
import ads.CrtAdItem
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.CarouselAdView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CarouselAdCheckTask(
    private val carouselView: CarouselAdView,
    private val adData: Map<String, Any?>,
    private val context: Context
) {
    suspend fun check() {
        try {
            // The carousel can only be rendered when RecyclerView is on the classpath.
            val hasRecyclerView = try {
                Class.forName("androidx.recyclerview.widget.RecyclerView")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
            if (!hasRecyclerView) {
                carouselView.showPlaceholder(context)
                return
            } else {
                (adData["ad"] as? CrtAdItem)?.let { item ->
                    val clientUbid = BaseAdView.getAdUnitIdOrEmpty(item)
                    val crt = item.placementId
                    val crtPrefix = "osmos_sdk/carousel/v1/"
                    // For example, a placementId of "osmos_sdk/carousel/v1/x" passes, while any
                    // other start, including another version segment, shows the placeholder.
                    if (!crt.startsWith(crtPrefix)) { carouselView.showPlaceholder(
                        context
                    ) ; return }
                    withContext(Dispatchers.Main) { CarouselAdRenderTask(item, carouselView,
                        context,
                        clientUbid
                    ).render() }
                    return
                }
                carouselView.showPlaceholder(context)
                return
            }
        } catch (e: CancellationException) {
            // A cancelled load (a newer loadAd, or detach) leaves the views to the newer one.
            throw e
        } catch (e: Exception) {}
        // Reached only after a swallowed non-cancellation exception, since every path inside the
        // try returns first.
        carouselView.showPlaceholder(context)
    }
}
