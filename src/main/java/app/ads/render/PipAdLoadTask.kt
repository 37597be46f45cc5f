/*
 * Loads a picture-in-picture video ad from the map entry keyed "ad". It checks for a playable
 * VideoAd whose crt has the expected prefix, sizes it and hands it to a show coroutine on
 * Dispatchers.Main. A missing or unplayable ad, or any thrown Exception, ends in the view's
 * placeholder through a fallback task, also on the main dispatcher.
 */
package app.ads.render

import android.app.Activity
import ads.VideoAd
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PIPAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PipAdLoadTask(private val adData: Map<String, Any?>, private val pipView: PIPAdView, private val activity: Activity?) {
    suspend fun run() {
        try {
            val ad = adData["ad"] as? VideoAd
            if (ad == null || !pipView.isPlayableVideo(ad)) return withContext(Dispatchers.Main) { PipShowFallbackTask(activity, pipView).run() }
            val cliUbid = BaseAdView.getAdUnitIdOrEmpty(ad)
            val crt = ad.crt
            // A crt without this prefix goes to PipAdFallbackCoroutine rather than to the
            // placeholder task.
            if (!crt.startsWith("osmos_sdk/video/v1/")) return withContext(Dispatchers.Main) { PipAdFallbackCoroutine(activity, pipView).run() }
            // Without a configured size the view falls back to 320x180.
            val width = pipView.adWidth ?: 320
            val height = pipView.adHeight ?: 180
            val adSize = BaseAdView.computeAdSize(height, width, pipView.coordinates)
            pipView.coordinates = adSize.coordinates
            // The result is clamped against the fixed 180 by 320 default rather than against
            // creative dimensions, with height passed before width.
            val (clampedW, clampedH) = BaseAdView.clampSize(adSize.width, adSize.height, 180, 320)
            withContext(Dispatchers.Main) { PipAdShowCoroutine(activity, pipView, ad, cliUbid, clampedW, clampedH, adSize).run() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { PipShowTask(activity, pipView).run() }
        }
    }
}
