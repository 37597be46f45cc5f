/*
 * Shows the PIP ad view's placeholder, using the activity when there is one and otherwise the
 * view's own context.
 */
package app.ads.render

import android.app.Activity

import com.ai.osmos.ads.views.PIPAdView

internal class PipAdFallbackCoroutine(
    private val activity: Activity?,
    private val pipAdView: PIPAdView
) {
    fun run() {
        activity?.let {
            pipAdView.showPlaceholder(it)
        } ?: pipAdView.showPlaceholder(pipAdView.context)
    }
}
