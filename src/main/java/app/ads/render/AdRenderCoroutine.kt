/*
 * Renders a native ad into a NativeAdVerticalView from a coroutine, taking the ad from the "ad"
 * entry of a parameter map. Anything that is not a NativeAd with a product name and an image URL
 * ends in the view's placeholder. Each view change runs inside withContext(Dispatchers.Main), so
 * run may start on any dispatcher. A valid ad gets a FrameLayout wrapper, built through the view's
 * controller, that carries click and pre-draw handlers.
 */
package app.ads.render

import android.content.Context
import android.view.View
import ads.AdRequestParams
import ads.NativeAd
import ads.nativeview.ErrorMessages
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdVerticalView
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdRenderCoroutine(
    private val params: Map<String, Any?>,
    private val view: NativeAdVerticalView,
    private val context: Context
) {
    suspend fun run() {
        try {
            // A missing key, a null value or a value of another type all give null here and end in
            // the placeholder.
            val ad = params["ad"] as? AdRequestParams
            if (ad == null) {
                withContext(Dispatchers.Main) { view.showPlaceholder(context) }
                return
            }
            val ubid = BaseAdView.getAdUnitIdOrEmpty(ad)
            val nativeAd = ad as? NativeAd
            // For example, a productName of "" shows the placeholder even when imageUrl is set,
            // and so does a null or "" imageUrl.
            if (nativeAd == null || nativeAd.productName.isEmpty() || nativeAd.imageUrl.isNullOrEmpty()) {
                withContext(Dispatchers.Main) { view.showPlaceholder(context) }
                return
            }
            withContext(Dispatchers.Main) {
                // Clears any earlier render so that a repeated run does not stack ad views.
                view.removeAllViews()
                if (nativeAd != null) {
                    val (_, maxScreenHeight) = view.getScreenHeightWidth()
                    // Falls back to 80% of the screen height when no height was set.
                    val templateHeight = view.adHeight ?: maxScreenHeight
                    val adSize = BaseAdView.computeAdSize(templateHeight, view.adWidth, null)
                    val verticalView: View = try {
                        view.controller.run {
                            FrameLayout(context).apply {
                                // The wrapper is added to the controller's pendingViews before its
                                // child and its listeners are attached.
                                pendingViews.add(this)
                                addView(
                                    nativeManager.createNativeView(context, nativeAd,
                                        adSize.width, adSize.height,
                                        view.adLabelText, view.adLabelAlignment,
                                        view.customStyle ?: NativeAdCustomStyle(),
                                        view.customCtaView, view.customBadgeView, false)
                                )
                                setClickListener(this, nativeAd, ubid, VerticalAdClickHandler(view, nativeAd))
                                setPreDrawListener(this, nativeAd, ubid, VerticalAdLoadHandler(view, nativeAd, ubid))
                            }
                        }
                    } catch (e: Exception) {
                        // Build failures are reported here and replaced by an empty frame, so the
                        // outer catch and its placeholder are never reached for them.
                        view.controller.reportError(
                            ErrorMessages.appendMessage(e, StringBuilder("Failed to render native ad vertical view: ")),
                            e
                        )
                        FrameLayout(context) // empty fallback container
                    }
                    view.addView(verticalView)
                } else {
                    view.showPlaceholder(context)
                }
            }
        } catch (e: Exception) {
            // Any other exception is swallowed without being reported and leaves the placeholder.
            withContext(Dispatchers.Main) { view.showPlaceholder(context) }
        }
    }
}
