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
    suspend fun run() {
        try {
            // A value under "ad" that is missing or not a List falls through to the loader rather
            // than failing.
            val list = params["ad"] as? List<*>
            if (list != null) {
                withContext(Dispatchers.Main) {
                    NativeAdCarouselRenderer(carousel, list, context).run()
                }
            } else {
                withContext(Dispatchers.Main) {
                    NativeAdCarouselLoader(carousel, context).run()
                }
            }
        } catch (e: Exception) {
            // Any exception from the cast or either branch ends in a refresh of the carousel, run
            // on the main thread.
            withContext(Dispatchers.Main) {
                NativeAdCarouselRefresher(carousel, context).run()
            }
        }
    }
}
