/*
 * Shows a horizontal native ad. The constructor wires an optional ErrorCallback into the view, the
 * tracker, the NativeAdManager controller and its nativeManager, then loads adData or shows a
 * placeholder when adData is empty. loadAd passes the data, this view and the Context to
 * HorizontalAdLoader on Dispatchers.IO, starting a separate coroutine in the inherited
 * coroutineScope on each call. On detach, the controller is cleared, children and custom views are
 * dropped, callbacks are nulled and the ad states destroyed.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.ads.render.HorizontalAdLoader
import app.events2.WorkManagerTracker
import ads.carousel.NativeAdManager
import com.ai.osmos.ads.views.interfaces.NativeAdHorizontalViewInterface
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NativeAdHorizontalView(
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
) : BaseAdView(context, attrs, config), NativeAdHorizontalViewInterface {


    /**
     * Declared above init so it already exists when init wires callbacks and starts a load.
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
        }else{
            showPlaceholder(context)
        }
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) {
            HorizontalAdLoader(adData, this@NativeAdHorizontalView, context).run()
        }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {}

    // Clean up all resources and views
    override fun onDetachedFromWindow() {
        // An exception in any cleanup step skips the remaining steps and is swallowed. The finally
        // block still calls the superclass detach, so the lifecycle completes.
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
            controller.nativeManager.adStates.destroy()

            (adTracker as? WorkManagerTracker)?.setErrorCallback(null)

            // This is the inherited property, since the constructor parameter of the same name is
            // visible only during construction.
            errorCallback = null

        } catch (e: Exception) {
        } finally {
            super.onDetachedFromWindow()
        }
    }

    override fun getView(): View = this
}
