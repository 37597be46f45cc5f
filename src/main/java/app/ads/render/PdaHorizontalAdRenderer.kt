/*
 * Rebuilds a horizontal PDA ad view. For PdaAd data, it asks the controller to build a view sized
 * by computeAdSize and wires the click and show callbacks back to this view. Any other request
 * type gets the placeholder instead.
 */
package app.ads.render

import android.content.Context
import ads.AdRequestParams
import ads.PdaAd
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdHorizontalView

suspend fun PDAAdHorizontalView.renderPdaAdView(adData: AdRequestParams, context: Context, cliUbid: String) {
    // Existing children are cleared first, so a re-render never stacks a new ad view on top of the
    // old one.
    removeAllViews()
    val pdaAdData = adData as? PdaAd
    if (pdaAdData != null) {
        // Defaults to the second value of screenHeightWidth, the height; a non-null adHeight
        // overrides it.
        var scaledHeight = screenHeightWidth.second

        if (adHeight != null) {
            scaledHeight = adHeight!!
        }

        // The width passes through as adWidth, and the third argument is null.
        val w = BaseAdView.computeAdSize(scaledHeight, adWidth, null)

        val adView = controller.createPdaView(
            context, cliUbid, pdaAdData,
            adType, w.width, w.height,
            pdaAdCustomStyle,
            adLabelText,
            adLabelAlignment,
            customBadgeView,
            onClickListener = PdaClickCallback(this, pdaAdData),
            onShowListener = ViewLoadListener(this)
        )

        addView(adView)
    } else {
        showPlaceholder(context)
    }
}
