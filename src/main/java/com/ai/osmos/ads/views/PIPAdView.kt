/*
 * Builds an ad view tied to an Activity and driven by a PipAdController. Construction creates the
 * controller with the view's coroutine scope and a video event tracker obtained from
 * PipDependencyFactory. It passes any error callback to the base view, the tracker, the controller
 * and the controller's playerTracker, then loads the ad data, or shows a placeholder when the data
 * is empty. Loading runs a PipAdLoadTask on the IO dispatcher, and detaching releases the
 * controller before clearing every error callback that was set.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import ads.carousel.PipAdController
import app.ads.render.AdCoordinates
import app.ads.render.PipAdLoadTask
import app.ads.render.PipDependencyFactory
import app.events2.VideoEventListener
import com.ai.osmos.ads.views.interfaces.PIPAdViewInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PIPAdView @JvmOverloads constructor(
    activity: Activity,
    adData: Map<String, Any?>,
    internal val adWidth: Int?,
    internal val adHeight: Int?,
    internal var coordinates: AdCoordinates?,
    internal val adLabelText: String?,
    internal val adLabelAlignment: Int?,
    attributeSet: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: AdConfig
) : BaseAdView(activity, attributeSet, config), PIPAdViewInterface {

    /**
     * Keeps the config reachable after construction, because the constructor parameter is
     * otherwise only passed to BaseAdView.
     */
    internal val adConfig: AdConfig = config
    internal val adController: PipAdController
    /**
     * Lazy, but it is first read in init when the controller is created, so the factory runs
     * during construction with this view.
     */
    private val persistentAdTracker: VideoEventListener by lazy(PipDependencyFactory(activity, this))

    init {
        adController = PipAdController(coroutineScope, persistentAdTracker)

        if (errorCallback != null) {
            setErrorCallback(errorCallback)

            persistentAdTracker.setErrorCallback(errorCallback)

            adController.errorCallback = errorCallback
            adController.playerTracker.errorCallback = errorCallback
        }

        if (adData.isNotEmpty()) {
            loadAd(adData, activity)
        } else {
            showPlaceholder(activity)
        }
    }

    override fun onDetachedFromWindow() {
        adController.release()
        adController.errorCallback = null
        adController.playerTracker.errorCallback = null

        persistentAdTracker.setErrorCallback(null)

        errorCallback = null
        super.onDetachedFromWindow()
    }

    /**
     * Does nothing; this view loads only through the Activity overload, which init calls.
     */
    override fun loadAd(adData: Map<String, Any?>, context: Context) {}
    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
        coroutineScope.launch(Dispatchers.IO) {
            PipAdLoadTask(
                adData,
                this@PIPAdView,
                activity
            ).run()
        }
    }
    override fun getView(): View {
        return this
    }

}
