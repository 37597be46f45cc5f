/*
 * Shows a vertical native ad. Construction wires an optional ErrorCallback through the view, the
 * tracker, the NativeAdManager controller and its nativeManager. It then starts a background load
 * of adData, or shows a placeholder when adData is empty. loadAd hands the data, this view and the
 * Context to AdRenderCoroutine on Dispatchers.IO. Detaching clears the controller, removes
 * children, drops listeners and custom views, nulls callbacks and destroys the ad states.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.ads.render.AdRenderCoroutine
import app.events2.WorkManagerTracker
import ads.carousel.NativeAdManager
import com.ai.osmos.ads.views.interfaces.NativeAdVerticalViewInterface
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NativeAdVerticalView(
    context: Context,
    adData: Map<String, Any?>,
    val adWidth: Int,
    val adHeight: Int?,
    val adLabelText: String?,
    val adLabelAlignment: Int?,
    var customStyle: NativeAdCustomStyle?,
    var customCtaView: View?,
    var customBadgeView: View?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: AdConfig

) : BaseAdView(context, attrs,config), NativeAdVerticalViewInterface {


    /**
     * It must be declared before init, because initializers run top to bottom and init already
     * uses it.
     */
    val controller = NativeAdManager(coroutineScope, adTracker,config)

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


    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) {
            AdRenderCoroutine(adData, this@NativeAdVerticalView, context).run()
        }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {}

    override fun onDetachedFromWindow() {
        // The try block wraps every cleanup step. A failure ends the cleanup early without
        // propagating, and finally guarantees the superclass detach.
        try {
            // Clear controller state
            controller.clear()
            // Remove Views
            this.removeAllViews()
            // Remove listeners
            this.adClickedListener = null
            onViewLoadListener = null
            this.customCtaView = null
            this.customBadgeView = null
            this.customStyle = null

            // Clean up all references

            //   Nullify all error callbacks

            controller.errorCallback = null
            controller.nativeManager.errorCallback = null
            // The ad states are destroyed only after the nativeManager callback is nulled, so
            // teardown no longer reports through it.
            controller.nativeManager.adStates.destroy()

            (adTracker as? WorkManagerTracker)?.setErrorCallback(null)

            errorCallback = null

        } catch (e: Exception) {
        } finally {
            super.onDetachedFromWindow()
        }
    }

    override fun getView(): View = this
}
