/*
 * Picks which vertical ad task runs on the main thread, based on the "ad" entry in params. An
 * AdRequestParams whose placementId BaseAdView.isOsmosPdaAsset accepts is rendered directly with
 * VerticalAdRenderTask. Any other request goes through VerticalAdLoadTask, and a missing entry
 * goes to VerticalAdDeferredLoadTask.
 */
package app.ads.render

import android.content.Context

import ads.AdRequestParams

import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdVerticalView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdLoadCoroutine(
    private val params: Map<String, Any?>,
    private val adView: PDAAdVerticalView,
    private val context: Context
) {

    suspend fun execute() {
        try {
            // The safe cast gives null both when the key is absent and when the value has another
            // type, so both cases take the deferred branch.
            val ad = params["ad"] as? AdRequestParams
            if (ad != null) {
                val cliUbid = BaseAdView.getAdUnitIdOrEmpty(ad)

                if (BaseAdView.isOsmosPdaAsset(ad.placementId)) {
                    withContext(Dispatchers.Main) {
                        VerticalAdRenderTask(adView, ad, context, cliUbid).render()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        VerticalAdLoadTask(adView, context).load()
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    VerticalAdDeferredLoadTask(adView, context).load()
                }
            }
        } catch (e: Exception) {
            // This is reached by failures in any branch, including ones thrown inside the tasks,
            // and it falls back to showing the placeholder.
            withContext(Dispatchers.Main) {
                VerticalAdLoader(adView, context).load()
            }
        }
    }
}
