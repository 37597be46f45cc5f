package com.ai.osmos.ads.views

import ads.carousel.CarouselAdLayout
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.ads.render.CarouselAdCheckTask
import app.ads.render.CarouselAdManagerProvider
import app.events2.VideoEventListener
import com.ai.osmos.ads.views.interfaces.CarouselAdViewInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Carousel ad presentation providing multi-item display.
 *
 * Forwards the error callback to its tracker and loaders and releases them
 * when the view is detached.
 */
class CarouselAdView(
    context: Context,
    adData: Map<String, Any?>,
    internal val adWidth: Int?,
    internal val adHeight: Int?,
    internal val elementWidth: Int?,
    internal val elementHeight: Int?,
    internal val adLabelText: String?,
    internal val adLabelAlignment: Int?,
    errorCallback: ErrorCallback?,
    config: AdConfig,
    attrs: AttributeSet? = null
) : BaseAdView(context, attrs, config), CarouselAdViewInterface {
    /**
     * This tracker comes from the carousel provider, not from the base adTracker, and it is
     * created on first access. The loader below needs it when this view is constructed.
     */
    private val persistentAdTracker: VideoEventListener by lazy(CarouselAdManagerProvider(context, this))
    internal val carouselLoader =
        CarouselAdLayout(coroutineScope, persistentAdTracker)

    // The running load, kept so a later loadAd can cancel it.
    private var loadJob: Job? = null

    init {
        errorCallback?.let {
            setErrorCallback(it)
            persistentAdTracker.setErrorCallback(it)
            // The image loader and the player binder both receive the callback, so failures from
            // either part reach the same handler.
            carouselLoader.imageLoader.errorCallback = it
            carouselLoader.playerBinder.errorCallback = it
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // An earlier load still running is cancelled and old children are removed synchronously
        // on the main thread before the background check starts, so stale items are never shown
        // alongside the new ones.
        loadJob?.cancel()
        removeAllViews()
        loadJob = coroutineScope.launch(Dispatchers.IO){
            CarouselAdCheckTask(this@CarouselAdView,adData,context).check()
        }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
    }

    override fun getView(): View {
        return this
    }

    override fun onDetachedFromWindow() {
        // The player is released before the callbacks are cleared and before the base detach
        // cancels the scope.
        carouselLoader.playerBinder.safeRelease()
        carouselLoader.imageLoader.errorCallback = null
        // Clearing the callbacks stops any delayed work from reporting into this detached view.
        persistentAdTracker.setErrorCallback(null)
        errorCallback = null
        super.onDetachedFromWindow()
    }
}
