/*
 * Hosts an interstitial ad as a BaseAdView: it passes one error callback to the base view, the
 * tracker, the popup and the popup's image and native renderers, then either renders the given ad
 * data on an IO coroutine or shows a placeholder when the data is empty. On detach it releases the
 * popup and clears every callback it set.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import ads.carousel.InterstitialPopup
import com.ai.osmos.ads.views.interfaces.InterstitialAdViewInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import app.events2.VideoEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ads.render.AdCoordinates
import app.ads.render.InterstitialAdRenderer
import render.getInterstitialTracker

class InterstitialAdView(
    context: Context,
    adData: Map<String, Any?>,
    internal val adWidth: Int?,
    internal val adHeight: Int?,
    internal val alignment: Int?,
    internal var coordinates: AdCoordinates?,
    internal val adLabelText: String?,
    internal val adLabelAlignment: Int?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: AdConfig
) : BaseAdView(context, attrs, config), InterstitialAdViewInterface {

    override fun getView(): View = this

    /**
     * Lazy, but forced at construction, since the popup property below is built with it.
     */
    private val persistentAdTracker: VideoEventListener by lazy {
        context.getInterstitialTracker(this@InterstitialAdView)
    }

    internal val popup = InterstitialPopup(coroutineScope, persistentAdTracker)

    /**
     * Property initializers run before this block, so the popup and its renderers already exist
     * when the callbacks are assigned.
     */
    init {
        if (errorCallback != null) {
            this@InterstitialAdView.errorCallback = errorCallback
            persistentAdTracker.setErrorCallback(errorCallback)
            popup.errorCallback = errorCallback
            popup.imageRenderer.errorCallback = errorCallback
            popup.nativeRenderer.errorCallback = errorCallback
        }


        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    override fun onDetachedFromWindow() {
        // The popup is released before the callbacks are cleared, so errors raised while releasing
        // can still be reported.
        popup.release()
        popup.errorCallback = null
        popup.imageRenderer.errorCallback = null
        popup.nativeRenderer.errorCallback = null
        persistentAdTracker.setErrorCallback(null)
        errorCallback = null
        super.onDetachedFromWindow()
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // Every call starts its own render on the view's coroutine scope, off the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            InterstitialAdRenderer(adData, this@InterstitialAdView, context).render()
        }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
        // no-op
    }

}
