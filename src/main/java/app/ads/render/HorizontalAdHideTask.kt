/*
 * Shows the view's placeholder; HorizontalAdLoader runs it after an exception during loading.
 */
package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.NativeAdHorizontalView

class HorizontalAdHideTask(
    private val view: NativeAdHorizontalView,
    private val context: Context,
) {
    fun run() {
        view.showPlaceholder(context)
    }
}
