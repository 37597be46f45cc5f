/*
 * Shows the view's placeholder; HorizontalAdLoader runs it when params hold no AdRequestParams
 * under "ad".
 */
package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.NativeAdHorizontalView

class HorizontalAdEmptyTask(
    private val view: NativeAdHorizontalView,
    private val context: Context,
) {
    fun run() {
        view.showPlaceholder(context)
    }
}
