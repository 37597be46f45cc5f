/*
 * Decides how a horizontal native ad view is filled from the params map and runs the matching task
 * on the main thread. A NativeAd with content goes to HorizontalAdRenderTask, and every other
 * outcome shows the placeholder through one of three tasks.
 */
package app.ads.render

import android.content.Context
import ads.AdRequestParams
import ads.NativeAd
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdHorizontalView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HorizontalAdLoader(
    private val params: Map<String, Any?>,
    private val view: NativeAdHorizontalView,
    private val context: Context,
) {
    suspend fun run() {
        try {
            val adData = params["ad"] as? AdRequestParams
            if (adData != null) {
                // cliUbid comes from BaseAdView.getAdUnitIdOrEmpty and is carried into the render
                // task and its load handler.
                val cliUbid = BaseAdView.getAdUnitIdOrEmpty(adData)
                // Renderable only when the ad is a NativeAd with a non-empty product name and an
                // image URL that is neither null nor empty, so a NativeAd with imageUrl "" goes to
                // the fallback.
                val valid = adData is NativeAd &&
                        adData.productName.isNotEmpty() &&
                        !adData.imageUrl.isNullOrEmpty()
                if (valid) {
                    withContext(Dispatchers.Main) {
                        HorizontalAdRenderTask(view, adData, context, cliUbid).run()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        HorizontalAdFallbackTask(view, context).run()
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    HorizontalAdEmptyTask(view, context).run()
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                HorizontalAdHideTask(view, context).run()
            }
        }
    }
}
