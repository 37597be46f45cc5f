package app.ads.render

import android.content.Context
import ads.AdRequestParams
import ads.PdaAd
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdHorizontalView

/**
 * Clears any previous content first. Data that is not a PdaAd shows the placeholder instead.
 */
suspend fun PDAAdHorizontalView.renderNativeAdView(adData: AdRequestParams, context: Context, adKeyPrefix: String) {
    removeAllViews()
    val pdaAdData = adData as? PdaAd
    if (pdaAdData != null) {
        // Defaults to the second value of screenHeightWidth; a non-null cardWidth overrides it.
        var scaledWidth = screenHeightWidth.second

        if (cardWidth != null) {
            scaledWidth = cardWidth!!
        }

        val w = BaseAdView.computeAdSize(scaledWidth, cardCount, null)

        val adView = controller.createPdaView(
            context, adKeyPrefix, pdaAdData,
            adType, w.width, w.height,
            pdaAdCustomStyle,
            placementId,
            cardHeight,
            headerView,
            onClickListener = PdaClickCallback(this, pdaAdData),
            onShowListener = ViewLoadListener(this)
        )

        addView(adView)
    } else {
        showPlaceholder(context)
    }
}
