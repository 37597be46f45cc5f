/*
 * Runs one of four interstitial tasks on the main thread, chosen by the "ad" entry of adParams. If
 * that entry is missing or is not an AdRequestParams, the display task runs. A placementId with an
 * image or video v1 prefix runs the load task, which also gets the ad unit id. Any other placement
 * runs the show task, and any exception runs the retry task instead.
 */
package app.ads.render

import android.content.Context
import ads.AdRequestParams
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.InterstitialAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InterstitialAdRenderer(
    private val adParams: Map<String, Any?>,
    private val adView: InterstitialAdView,
    private val context: Context
) {

    /**
     * Render the interstitial ad.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun render() {
        try {
            val ad = adParams["ad"] as? AdRequestParams
            if (ad != null) {
                val cliUbid = BaseAdView.getAdUnitIdOrEmpty(ad)
                // For example "osmos_sdk/video/v1/x" matches, while "osmos_sdk/video/v2/x" does
                // not and goes to the show task.
                val isMediaUrl = ad.placementId.startsWith("osmos_sdk/image/v1/") ||
                        ad.placementId.startsWith("osmos_sdk/video/v1/")
                if (isMediaUrl) {
                    // Each task is built and run on the main thread because it works on the ad view.
                    withContext(Dispatchers.Main) {
                        InterstitialLoadTask(ad, adView, context, cliUbid).load()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        InterstitialShowTask(adView, context).run()
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    InterstitialDisplayTask(adView, context).run()
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                InterstitialRetryTask(adView, context).run()
            }
        }
    }
}
