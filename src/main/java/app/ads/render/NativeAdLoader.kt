/*
 * Renders the AdRequestParams found under the "ad" key of params into a NativeAdView. A full
 * render happens only when that entry is a NativeAd with a non-empty product name and a non-empty
 * image URL. The view tree is then built on the Main dispatcher, and the view's controller wires
 * click and pre-draw callbacks. Every other case shows the placeholder instead, including a
 * missing or mistyped entry or an exception outside layout assembly.
 */
package app.ads.render

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import ads.AdRequestParams
import ads.NativeAd
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ads.nativeview.ErrorMessages
import app.view.toElementMap

internal class NativeAdLoader(
    private val params: Map<*, *>,
    private val nativeView: NativeAdView,
    private val context: Context
) {
    suspend fun load() {
        try {
            (params["ad"] as? AdRequestParams)?.let { ad ->
                val ubid = BaseAdView.getAdUnitIdOrEmpty(ad)
                // For example, a NativeAd with productName "Shoe" and a null imageUrl fails this
                // check and falls through to the placeholder at the end.
                if (ad is NativeAd && ad.productName.isNotEmpty() && !ad.imageUrl.isNullOrEmpty()) {
                    withContext(Dispatchers.Main) {
                        // Drops existing children, so repeated loads leave only one layout in the
                        // view.
                        nativeView.removeAllViews()
                        (ad as? NativeAd)?.also { nativeAd ->
                            val ctrl = nativeView.controller
                            val contentView = nativeView.contentView
                            // An exception while assembling the layout is reported through the
                            // controller. It yields an empty FrameLayout, so the view gets a blank
                            // frame rather than the placeholder.
                            val layout = try {
                                val contentContainer = FrameLayout(context)
                                ctrl.pendingViews.add(contentContainer)
                                // The wrapper keeps contentView at its wrap-content size inside
                                // the container.
                                val sizingWrapper = FrameLayout(context).apply {
                                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                    addView(contentView)
                                }
                                contentContainer.addView(sizingWrapper)
                                // On click, the listener, if set, receives the ad's element map.
                                ctrl.setClickListener(contentContainer, nativeAd, ubid) {
                                    nativeView.adClickedListener?.invoke(nativeAd.toElementMap())
                                }
                                // Before drawing, onViewLoadListener, if set, receives the element
                                // map and the ubid.
                                ctrl.setPreDrawListener(contentContainer, nativeAd, ubid) { _ ->
                                    nativeView.onViewLoadListener?.invoke(nativeAd.toElementMap(), ubid)
                                }
                                contentContainer
                            } catch (ex: Exception) {
                                ctrl.reportError(
                                    ErrorMessages.appendMessage(ex, StringBuilder("Failed to render native ad view: ")),
                                    ex
                                )
                                FrameLayout(context)
                            }
                            nativeView.addView(layout)
                        } ?: nativeView.showPlaceholder(context)
                    }
                    // Leaving here skips the placeholder call below, which runs only when a check
                    // fails.
                    return
                }
            }
            withContext(Dispatchers.Main) {
                nativeView.showPlaceholder(context)
            }
        } catch (ex: Exception) {
            // Exceptions outside the inner catch, such as one from addView, end in the placeholder
            // too.
            withContext(Dispatchers.Main) {
                nativeView.showPlaceholder(context)
            }
        }
    }
}
