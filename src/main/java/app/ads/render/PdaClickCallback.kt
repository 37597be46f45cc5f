/*
 * Click callback for a PDA horizontal view that ignores its click data and passes the bound ad's
 * element map to the view's listener, when set.
 */
package app.ads.render

import ads.PdaAd
import app.view.toElementMap
import com.ai.osmos.ads.views.PDAAdHorizontalView

internal class PdaClickCallback(
    private val pdaView: PDAAdHorizontalView, private val pdaAd: PdaAd
) : (Map<String, Any?>) -> Unit {

    override fun invoke(clickData: Map<String, Any?>) {
        pdaView.adClickedListener?.invoke(pdaAd.toElementMap())
    }
}
