/*
 * Renders a PDA ad into the horizontal view on Dispatchers.Main when adData["ad"] is a CrtAdItem
 * whose placementId passes BaseAdView.isOsmosPdaAsset. A rejected placementId calls
 * loadAdPlaceholder, and a missing or non-CrtAdItem ad calls reloadAdPlaceholder. An exception
 * falls back to HorizontalAdLoadTask, which only shows the placeholder.
 */
package app.ads.render

import android.content.Context
import ads.CrtAdItem
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdHorizontalView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PdaHorizontalAdRenderTask(
    private val adData: Map<String, Any?>,
    private val horizontalView: PDAAdHorizontalView,
    private val context: Context
) {
    suspend fun render() {
        try {
            if (
                (adData["ad"] as? CrtAdItem)?.let { item ->
                    val clientUbid = BaseAdView.getAdUnitIdOrEmpty(item)
                    Triple(item, clientUbid, item.placementId)
                }?.let {
                    val (item, clientUbid, crt) = it
                    if(BaseAdView.isOsmosPdaAsset(crt)) {
                        withContext(Dispatchers.Main) {
                            horizontalView.renderPdaAdView(item, context, clientUbid)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            horizontalView.loadAdPlaceholder(context)
                        }
                    }
                    // Returning item keeps the chain non-null after either branch, so
                    // reloadAdPlaceholder runs only when the cast to CrtAdItem failed.
                    item
                } == null) {
                withContext(Dispatchers.Main) { horizontalView.reloadAdPlaceholder(context) }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                HorizontalAdLoadTask(horizontalView, context).load()
            }
        }
    }
}
