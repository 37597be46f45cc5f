/*
 * Click callback that discards the incoming map and passes the PdaAd's element map to
 * adClickedListener, doing nothing when no listener is set.
 */
package app.ads.render

import ads.PdaAd
import app.view.toElementMap
import com.ai.osmos.ads.views.PDAAdVerticalView

class VerticalAdClickForwarder(
    private val verticalView: PDAAdVerticalView,
    private val adItem: PdaAd
) : (Map<String, Any?>) -> Unit {
    override fun invoke(it: Map<String, Any?>) {
        verticalView.adClickedListener?.invoke(adItem.toElementMap())
    }
}
