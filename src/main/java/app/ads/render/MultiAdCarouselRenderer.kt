package app.ads.render

import android.content.Context
import ads.MultiAd
import com.ai.osmos.ads.views.MultiAdCarouselView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Orchestrates rendering of ads into a :class:`MultiAdCarouselView`.
 *
 * Checks for ``androidx.recyclerview`` availability and delegates to
 * :class:`MultiAdCarouselBuilder` on the main thread.
 *
 * @property carouselView the :class:`MultiAdCarouselView` to populate
 * @property adParams parameters map containing ``"ad"`` (list of :class:`MultiAd`)
 * @property context Android context
 */
class MultiAdCarouselRenderer(
    private val carouselView: MultiAdCarouselView,
    private val adParams: Map<String, Any?>,
    private val context: Context,
) {

    /**
     * Render the multi-ad carousel.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun render() {
        try {
            // A reflection probe lets this run in apps without androidx.recyclerview, where a
            // placeholder is shown instead.
            val hasRecyclerView = try {
                Class.forName("androidx.recyclerview.widget.RecyclerView")
                true
            } catch (e: ClassNotFoundException) {
                false
            }

            if (hasRecyclerView) {
                // This cast checks only that the value is a List, not the element types, and a
                // missing key gives null.
                val multiAds = adParams["ad"] as? List<MultiAd>
                if (multiAds == null) {
                    // This placeholder is shown on the caller's dispatcher, not switched to Main.
                    carouselView.showPlaceholder(context)
                    return
                }
                withContext(Dispatchers.Main) {
                    MultiAdCarouselBuilder(carouselView, context, multiAds).build()
                }
            } else {
                carouselView.showPlaceholder(context)
            }
        } catch (e: Exception) {
            // Any exception, including one from the builder, falls back to the placeholder on the
            // main thread.
            withContext(Dispatchers.Main) {
                MultiAdCarouselLoader(carouselView, context).load()
            }
        }
    }
}
