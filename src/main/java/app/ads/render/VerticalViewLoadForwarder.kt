/*
 * Passes the load data and cliUbid unchanged to the vertical view's onViewLoadListener, and does
 * nothing when that listener is null.
 */
package app.ads.render

import com.ai.osmos.ads.views.PDAAdVerticalView

class VerticalViewLoadForwarder(
    private val verticalView: PDAAdVerticalView
) : (Map<String, Any?>, String) -> Unit {
    override fun invoke(
        adData: Map<String, Any?>,
        cliUbid: String
    ) {
        verticalView.onViewLoadListener?.invoke(adData, cliUbid)
    }
}
