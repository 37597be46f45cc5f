package app.ads.render

import com.ai.osmos.ads.views.InAppPIPView

internal class PipCallbackInvoker(
    private val pipView: InAppPIPView
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no fullscreen listener is set.
        pipView.onFullscreenClick?.invoke()
    }
}
