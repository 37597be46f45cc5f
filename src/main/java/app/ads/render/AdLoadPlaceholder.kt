/*
 * Extension used for loading; it simply shows the horizontal view's placeholder.
 */
package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.PDAAdHorizontalView

internal suspend fun PDAAdHorizontalView.loadAdPlaceholder(context: Context) {
    showPlaceholder(context)
}
