/*
 * Loads no ad content; it only shows the vertical view's placeholder.
 */
package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.PDAAdVerticalView

class VerticalAdLoadTask(
    private val verticalView: PDAAdVerticalView,
    private val context: Context
) {
    suspend fun load() {
        verticalView.showPlaceholder(context)
    }
}
