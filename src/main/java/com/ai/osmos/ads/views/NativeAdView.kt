/*
 * Shows a single native ad around a caller-supplied contentView. The constructor routes an
 * optional ErrorCallback to the view, the tracker, the NativeAdManager controller and its
 * nativeManager. It then loads adData or shows a placeholder if adData is empty. loadAd runs
 * NativeAdLoader.load on Dispatchers.IO with the data, this view and the Context. On detach,
 * callbacks are cleared and the ad states destroyed before the children and listeners are dropped.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.ads.render.NativeAdLoader
import app.events2.WorkManagerTracker
import ads.carousel.NativeAdManager
import com.ai.osmos.ads.views.interfaces.NativeAdViewInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

//Single view API
class NativeAdView (
    context: Context,
    adData: Map<String, Any?>,
    val contentView:View,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: AdConfig
) :  BaseAdView(context, attrs,config), NativeAdViewInterface {


    /**
     * This is initialized before init, which relies on it for both callback wiring and the first
     * load.
     */
    val controller = NativeAdManager(coroutineScope, adTracker,config)

    // Handle initial data if provided
    init {

        //   Set up error handling

        errorCallback?.let { callback ->
            // Base view errors
            setErrorCallback(callback)
            // Tracker errors
            (adTracker as? WorkManagerTracker)?.setErrorCallback(callback)
            // Controller-level errors
            controller.errorCallback = callback
            // Native manager errors
            controller.nativeManager.setErrorCallback(callback)
        }

        if (adData.isNotEmpty()) {
            loadAd(adData,context)
        } else{
            showPlaceholder(context)
        }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
        // Not implemented for this view type
    }

    /**
     * Each call launches its own coroutine in the inherited coroutineScope.
     */
    override fun loadAd(adData: Map<String, Any?>, context:Context) {
        coroutineScope.launch(Dispatchers.IO) {
            NativeAdLoader(adData, this@NativeAdView, context).load()
        }
    }

    // Clean up all resources and view
    override fun onDetachedFromWindow() {

        // Unlike the other views, callbacks and ad states are torn down here before
        // removeAllViews. A thrown exception is swallowed, and finally still runs the superclass
        // detach.
        try {
            // Clear controller state

            controller.clear()
            //   Nullify all error callbacks

            controller.errorCallback = null
            controller.nativeManager.errorCallback = null
            controller.nativeManager.adStates.destroy()

            (adTracker as? WorkManagerTracker)?.setErrorCallback(null)

            // This refers to the inherited errorCallback property, not the constructor parameter.
            errorCallback = null

            this.removeAllViews()

            this.adClickedListener = null
            onViewLoadListener = null
        } catch (e: Exception) {
        } finally {
            super.onDetachedFromWindow()
        }

    }

    override fun getView(): View = this
}
