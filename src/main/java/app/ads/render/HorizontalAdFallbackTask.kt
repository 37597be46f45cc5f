/*
 * Shows the view's placeholder; HorizontalAdLoader runs it when the ad fails its content checks.
 */
package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.NativeAdHorizontalView

class HorizontalAdFallbackTask(
    private val view: NativeAdHorizontalView,
    private val context: Context,
) {
    fun run() {
        view.showPlaceholder(context)
    }
}
