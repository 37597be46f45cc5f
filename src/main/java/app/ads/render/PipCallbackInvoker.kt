package app.ads.render

import com.ai.osmos.ads.views.InAppPIPView

internal class PipCallbackInvoker(
    private val pipView: InAppPIPView
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no onShown listener is set.
        pipView.onShown?.invoke()
    }
}
