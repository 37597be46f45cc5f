package app.ads.render

import ads.PdaAd
import view.toElementMap
import com.ai.osmos.ads.views.PDAAdHorizontalView

internal class PdaClickCallback(
    private val pdaView: PDAAdHorizontalView, private val pdaAd: PdaAd
) : (MutableMap<String, Any?>) -> Unit {

    /**
     * The click data is ignored; the listener gets the element map of the ad bound at
     * construction.
     */
    override fun invoke(clickData: MutableMap<String, Any?>) {
        pdaView.adClickedListener?.invoke(pdaAd.toElementMap())
    }
}
