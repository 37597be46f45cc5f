/*
 * Reports a horizontal native ad as loaded by passing its element map and the cliUbid fixed at
 * construction to the view's load listener, ignoring the incoming data.
 */
package app.ads.render

import ads.NativeAd
import app.view.toElementMap
import com.ai.osmos.ads.views.NativeAdHorizontalView

class HorizontalAdLoadHandler(
    private val view: NativeAdHorizontalView,
    private val nativeAd: NativeAd,
    private val cliUbid: String,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(data: Map<String, Any?>) {
        view.onViewLoadListener?.invoke(nativeAd.toElementMap(), cliUbid)
    }
}
