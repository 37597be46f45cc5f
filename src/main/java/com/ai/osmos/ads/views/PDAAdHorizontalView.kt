/*
 * Shows a horizontal PDA ad backed by a PdaAdManager controller. The constructor passes an
 * optional ErrorCallback to the view, the tracker, the controller, its pdaManager, and that
 * manager's productAdManager, imageLoader and videoRenderer. It then loads adData or shows a
 * placeholder when adData is empty. loadAd calls PdaHorizontalAdRenderTask.render on
 * Dispatchers.IO. On detach, the controller and pdaManager state are cleared, callbacks nulled,
 * and children removed one by one before the superclass detach.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.ads.render.PdaHorizontalAdRenderTask
import app.events2.WorkManagerTracker
import ads.carousel.PdaAdManager
import com.ai.osmos.ads.views.interfaces.PDAAdHorizontalViewInterface
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PDAAdHorizontalView(
    context: Context,
    adData: Map<String, Any?>,
    val adType: NativeAdStyle,
    val adWidth: Int,
    val adHeight: Int?,
    val pdaAdCustomStyle: PDAAdCustomStyle,
    val adLabelText: String?,
    val adLabelAlignment: Int?,
    var customBadgeView: View?,
    attributeSet: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: AdConfig
): BaseAdView(context, attributeSet,config), PDAAdHorizontalViewInterface {

    /**
     * Declared above init, since init uses it immediately for callback wiring and loading.
     */
    val controller = PdaAdManager(coroutineScope, adTracker,config)

    init {
        //   Set up error handling

        errorCallback?.let { callback ->
            // Base view errors
            setErrorCallback(callback)
            // Tracker errors
            (adTracker as? WorkManagerTracker)?.setErrorCallback(callback)
            // Controller-level errors
            controller.errorCallback = callback

            //   PDA manager and its sub-components

            controller.pdaManager.errorCallback = callback
            // The same callback reaches each pdaManager component, so errors from product, image
            // and video handling all go to one place.
            controller.pdaManager.productAdManager.setErrorCallback(callback)
            controller.pdaManager.imageLoader.errorCallback = callback
            controller.pdaManager.videoRenderer.errorCallback = callback

        }

        if (adData.isNotEmpty()) {
            loadAd(adData,context)
        } else{
            showPlaceholder(context)
        }
    }


    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) {
            PdaHorizontalAdRenderTask(adData, this@PDAAdHorizontalView, context).render()
        }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {}

    override fun onDetachedFromWindow() {

        controller.clear()

        //   Nullify all error callbacks

        controller.errorCallback = null
        // pdaManager cleanup goes through clearState, rather than the per-field nulling used by
        // the native views.
        controller.pdaManager.clearState()

        (adTracker as? WorkManagerTracker)?.setErrorCallback(null)

        errorCallback = null
        // Children are removed one at a time from index 0, and each removal shifts the rest down.
        // With three children, the loop runs three times and stops when childCount reaches 0.
        while (childCount > 0) {
            removeViewAt(0)
        }
        this.adClickedListener = null
        onViewLoadListener = null
        this.customBadgeView = null
        // The superclass detach runs here without a try/finally, so it is reached only if every
        // step above completes.
        super.onDetachedFromWindow()
    }

    override fun getView(): View = this

}
