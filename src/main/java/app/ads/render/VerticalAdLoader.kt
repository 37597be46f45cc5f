/*
 * Loads the vertical ad view by showing its placeholder in the given context.
 */
package app.ads.render

import android.content.Context

import com.ai.osmos.ads.views.PDAAdVerticalView

internal class VerticalAdLoader(
    private val adView: PDAAdVerticalView,
    private val context: Context
) {
    fun load() {
        adView.showPlaceholder(context)
    }
}
