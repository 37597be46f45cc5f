package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdHorizontalView

class HorizontalAdLoadTask(
    private val horizontalView: PDAAdHorizontalView,
    private val context: Context
) {
    /**
     * Shows the placeholder; no ad content is loaded here.
     */
    suspend fun load() {
        horizontalView.showPlaceholder(context)
    }
}
