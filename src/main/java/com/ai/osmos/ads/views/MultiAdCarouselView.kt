/*
 * Hosts a carousel of several ads as a BaseAdView: one error callback is shared with the base
 * view, the tracker and the carousel's image loader and player binder, and the ad data is rendered
 * on an IO coroutine, or a placeholder is shown when the data is empty. Only the latest load job
 * is kept, so a new load cancels the previous one. On detach it releases the players and clears
 * every callback.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import ads.carousel.CarouselAdLayout
import com.ai.osmos.ads.views.interfaces.MultiAdCarouselViewInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import app.events2.VideoEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.ads.render.MultiAdCarouselRenderer
import render.getMultiAdTracker

class MultiAdCarouselView(
    context: Context,
    adData: Map<String, Any?>,
    internal val carouselWidth: Int?,
    internal val carouselHeight: Int?,
    elementWidth: Int?,
    elementHeight: Int?,
    internal val adLabelText: String?,
    internal val adLabelAlignment: Int?,
    errorCallback: ErrorCallback?,
    config: AdConfig,
    attrs: AttributeSet?
) : BaseAdView(context, attrs, config), MultiAdCarouselViewInterface {

    override fun getView(): View = this

    /**
     * Lazy, but forced at construction, since carouselLayout below is built with it.
     */
    private val persistentAdTracker: VideoEventListener by lazy {
        context.getMultiAdTracker(this@MultiAdCarouselView)
    }
    internal val carouselLayout = CarouselAdLayout(coroutineScope, persistentAdTracker)

    // The running load, kept so a later loadAd can cancel it.
    private var loadJob: Job? = null

    init {
        if (errorCallback != null) {
            this@MultiAdCarouselView.errorCallback = errorCallback
            persistentAdTracker.setErrorCallback(errorCallback)
            carouselLayout.imageLoader.errorCallback = errorCallback
            carouselLayout.playerBinder.errorCallback = errorCallback
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // An earlier load still rendering is cancelled and its views are cleared before the new
        // render starts, so items from two loads never mix.
        loadJob?.cancel()
        // removeAllViews runs on the calling thread before the new render is launched.
        removeAllViews()

        loadJob = coroutineScope.launch(Dispatchers.IO) {
            MultiAdCarouselRenderer(this@MultiAdCarouselView, adData, context).render()
        }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
        // no-op
    }

    override fun onDetachedFromWindow() {
        // The players are released before the callbacks are cleared, so failures during release
        // can still be reported.
        carouselLayout.playerBinder.safeRelease()
        carouselLayout.imageLoader.errorCallback = null
        carouselLayout.playerBinder.errorCallback = null
        persistentAdTracker.setErrorCallback(null)
        errorCallback = null
        super.onDetachedFromWindow()
    }
}
