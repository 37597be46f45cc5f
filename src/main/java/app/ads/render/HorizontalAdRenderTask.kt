/*
 * Builds the horizontal native ad view by clearing the host, sizing the item and wrapping the
 * controller's item view in a FrameLayout that carries click and pre-draw listeners. If building
 * fails, the error is reported and an empty frame is added instead, and a non-NativeAd shows the
 * placeholder.
 */
package app.ads.render

import android.content.Context
import android.widget.FrameLayout
import ads.AdRequestParams
import ads.NativeAd
import ads.nativeview.ErrorMessages
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdHorizontalView
import com.ai.osmos.ads.views.style.NativeAdCustomStyle

class HorizontalAdRenderTask(
    private val adView: NativeAdHorizontalView,
    private val adData: AdRequestParams,
    private val context: Context,
    private val cliUbid: String,
) {
    fun run() {
        // Clearing first stops repeated runs from stacking old content in the view.
        adView.removeAllViews()
        if (adData is NativeAd) {
            val size = adView.getScreenHeightWidth()
            // A null adHeight falls back to the second value of getScreenHeightWidth(), the height.
            val height = adView.adHeight ?: size.second
            val sizing = BaseAdView.computeAdSize(height, adView.adWidth, null)
            val w = sizing.width
            val h = sizing.height

            val style = adView.customStyle ?: NativeAdCustomStyle()
            val ctaView = adView.customCtaView
            val badgeView = adView.customBadgeView
            val labelText = adView.adLabelText
            val labelGravity = adView.adLabelAlignment
            val clickHandler = HorizontalAdClickHandler(adView, adData)
            val loadHandler = HorizontalAdLoadHandler(adView, adData, cliUbid)
            val controller = adView.controller

            val wrapper = try {
                val frame = FrameLayout(context).also {
                    // The frame joins pendingViews before the item is built, so it stays there
                    // even when building then throws.
                    controller.pendingViews.add(it)
                }
                frame.addView(
                    controller.nativeManager.createHorizontalItemView(
                        context, adData, w, h, labelText, labelGravity, style, ctaView, badgeView, false,
                    )
                )
                controller.setClickListener(frame, adData, cliUbid, clickHandler)
                // The controller receives each handler with the ad and cliUbid, and the load
                // handler forwards to onViewLoadListener.
                controller.setPreDrawListener(frame, adData, cliUbid, loadHandler)
                frame
            } catch (e: Exception) {
                // The message is built by ErrorMessages.appendMessage from a fixed prefix and the
                // exception, then reported together with e.
                val errorMessage = ErrorMessages.appendMessage(
                    e,
                    StringBuilder("Failed to render native ad horizontal view: "),
                )
                controller.reportError(errorMessage, e)
                // An empty frame stands in for the failed one, so the host view still gets a
                // child.
                FrameLayout(context)
            }

            adView.addView(wrapper)
        } else {
            adView.showPlaceholder(context)
        }
    }
}
