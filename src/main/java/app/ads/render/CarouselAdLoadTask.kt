/*
 * Chooses how to fill a carousel view from the params map and runs the chosen step on the main
 * thread: render a given ad list, load otherwise, refresh on failure.
 */
package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.NativeAdCarouselView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CarouselAdLoadTask(
    private val params: Map<String, Any?>,
    private val carousel: NativeAdCarouselView,
    private val context: Context,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run() {
        try {
            // A List under "ad" is rendered directly, and a missing or non-list value falls back
            // to loading; the cast checks only that the value is a List, not its element types.
            val list = params["ad"] as? List<Any>
            if (list != null) {
                withContext(Dispatchers.Main) {
                    NativeAdCarouselRenderer(carousel, list, context).render()
                }
            } else {
                withContext(Dispatchers.Main) {
                    NativeAdCarouselLoader(carousel, context).load()
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                NativeAdCarouselRefresher(carousel, context).refresh()
            }
        }
    }
}
