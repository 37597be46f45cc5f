/*
 * Loads nothing: it only shows the vertical view's placeholder, the same call VerticalAdLoadTask
 * makes.
 */
package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.PDAAdVerticalView

class VerticalAdDeferredLoadTask(
    private val verticalView: PDAAdVerticalView,
    private val context: Context
) {
    suspend fun load() {
        verticalView.showPlaceholder(context)
    }
}
