package app.ads.render

import android.app.Activity
import android.view.View
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PIPAdView

/**
 * Shows the placeholder in the PIP view when rendering cannot go ahead.
 */
class PipShowFallbackTask(private val activity: Activity?, private val pipView: PIPAdView) {
    suspend fun run() {
        // With no activity the view's own context is used instead.
        activity?.let { (pipView as BaseAdView).showPlaceholder(it) }
            ?: (pipView as BaseAdView).showPlaceholder((pipView as View).context)
    }
}
