/*
 * Forwards a dismiss event to the PIP view's onDismissed listener, if one is set.
 */
package app.ads.render

import com.ai.osmos.ads.views.InAppPIPView

internal class PipDismissCallback(
    private val pipView: InAppPIPView
) : () -> Unit {
    override fun invoke() {
        pipView.onDismissed?.invoke()
    }
}
