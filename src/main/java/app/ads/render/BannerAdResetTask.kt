/*
 * Resets a banner ad view by showing its placeholder in the given context.
 */
package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

internal class BannerAdResetTask(
    private val view: BannerAdView,
    private val context: Context
) {
    fun run() {
        view.showPlaceholder(context)
    }
}
