package app.ads.render

import android.content.Context
import ads.AdRequestParams
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.BaseAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BannerAdLoader(
    private val params: Map<*, *>,
    private val bannerView: BannerAdView,
    private val context: Context
) {
    /**
     * Every outcome, including a missing ad or a thrown exception, ends in exactly one task run on
     * the main thread, so the view is never left untouched.
     */
    suspend fun load() {
        try {
            (params["ad"] as? AdRequestParams)?.let { ad ->
                val ubid = BaseAdView.getAdUnitIdOrEmpty(ad)
                // Image and video creatives get the full render, any other creative type is reset
                if (ad.placementId.startsWith("osmos_sdk/image/v1/") ||
                    ad.placementId.startsWith("osmos_sdk/video/v1/")) {
                    // View work happens on Main while loading may start off it.
                    withContext(Dispatchers.Main) { BannerAdRenderTask(bannerView, ad, context, ubid).run() }
                } else {
                    withContext(Dispatchers.Main) { BannerAdResetTask(bannerView, context).run() }
                }
            } ?: withContext(Dispatchers.Main) { BannerAdResetTask(bannerView, context).run() }
        } catch (ex: Exception) {
            // Catches exceptions from any branch above, including a failing render task, and resets
            // the banner (BannerAdResetTask) instead.
            withContext(Dispatchers.Main) { BannerAdResetTask(bannerView, context).run() }
        }
    }
}
