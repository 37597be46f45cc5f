/*
 * Builds an ad view that hands its ad data to a loader backed by PdaAdManager, and tears
 * everything down when the view is detached. Construction creates the loader from the base view's
 * coroutine scope, tracker and config. If an error callback is given, it is pushed to the base
 * view, the tracker, the loader and each part of the loader's pdaManager. Construction then either
 * starts loading, when the ad data has entries, or shows a placeholder. Loading runs an
 * AdLoadCoroutine on the IO dispatcher, and detaching stops the loader before dropping callbacks,
 * children and listeners.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import ads.carousel.PdaAdManager
import app.ads.render.AdLoadCoroutine
import app.events2.WorkManagerTracker
import com.ai.osmos.ads.views.interfaces.PDAAdVerticalViewInterface
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PDAAdVerticalView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any?>,
    internal val adType: NativeAdStyle,
    internal val adWidth: Int,
    internal val adHeight: Int?,
    internal val pdaAdCustomStyle: PDAAdCustomStyle,
    internal val adLabelText: String?,
    internal val adLabelAlignment: Int?,
    internal var customBadgeView: View?,
    attributeSet: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: AdConfig
) : BaseAdView(context, attributeSet, config), PDAAdVerticalViewInterface {

    /**
     * Declared above the init block, so it is already built when init wires the error callback
     * into it and starts loading.
     */
    internal val adLoader = PdaAdManager(coroutineScope, adTracker, config)

    init {
        if (errorCallback != null) {
            setErrorCallback(errorCallback)
            (adTracker as? WorkManagerTracker)?.setErrorCallback(errorCallback)
            adLoader.errorCallback = errorCallback

            adLoader.pdaManager.apply {
                this.errorCallback = errorCallback
                productAdManager.setErrorCallback(errorCallback)
                imageLoader.errorCallback = errorCallback
                videoRenderer.errorCallback = errorCallback
            }
        }

        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    override fun onDetachedFromWindow() {
        // The loader is cleared before its state, so that in-flight work does not repopulate what
        // was just cleared.
        adLoader.clear()
        adLoader.errorCallback = null
        adLoader.pdaManager.clearState()
        (adTracker as? WorkManagerTracker)?.setErrorCallback(null)

        // Clear this view's state
        this.errorCallback = null
        // Removes children one at a time from index 0 until none remain.
        while (childCount > 0) {
            removeViewAt(0)
        }
        adClickedListener = null
        onViewLoadListener = null
        this.customBadgeView = null

        super.onDetachedFromWindow()
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // Returns at once, while the AdLoadCoroutine is built and executed on Dispatchers.IO
        // inside the view's coroutineScope with this view as its target.
        coroutineScope.launch(Dispatchers.IO) {
            AdLoadCoroutine(
                adData, // Data from the API
                this@PDAAdVerticalView,
                context // The context passed into the loadAd function
            ).execute()
        }
    }

    /**
     * Does nothing; this view loads only through the Context overload above, which init calls.
     */
    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
    }


    override fun getView(): View {
        return this
    }
}
