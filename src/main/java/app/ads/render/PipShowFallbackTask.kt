/*
 * Shows the PIP view's placeholder using the activity when one is given, otherwise the view's own
 * context.
 */
package app.ads.render

import android.app.Activity
import com.ai.osmos.ads.views.PIPAdView

class PipShowFallbackTask(private val activity: Activity?, private val pipView: PIPAdView) {
    suspend fun run() {
        activity?.let { pipView.showPlaceholder(it) }
            ?: pipView.showPlaceholder(pipView.context)
    }
}
