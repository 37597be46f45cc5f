package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import carousel.CarouselHost
import com.ai.osmos.ads.views.interfaces.MultiAdCarouselViewInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import app.events2.VideoEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ads.render.MultiAdCarouselRenderer
import render.getMultiAdTracker

class MultiAdCarouselView(
    context: Context,
    adData: Map<*, *>,
    private val width: Int?,
    private val height: Int?,
    margin: Int?,
    marginVertical: Int?,
    private val label: String?,
    private val index: Int?,
    errorCallback: ErrorCallback?,
    private val config: AdConfig,
    attrs: AttributeSet?
) : BaseAdView(context, attrs, config), MultiAdCarouselViewInterface {

    override fun getView(): View = this

    private val persistentAdTracker: VideoEventListener by lazy {
        context.getMultiAdTracker(this@MultiAdCarouselView)
    }
    private val carousel = CarouselHost(coroutineScope, persistentAdTracker)

    /**
     * The callback must be handed out before loadAd, since loading may report errors right away.
     */
    init {
        if (errorCallback != null) {
            this@MultiAdCarouselView.errorCallback = errorCallback
            persistentAdTracker.setErrorCallback(errorCallback)
            carousel.imageLoader.context = errorCallback
            carousel.playerBinder.errorCallback = errorCallback
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    override fun loadAd(adData: Map<*, *>, context: Context) {
        // Views from an earlier load are cleared before the new render starts, so items from two
        // loads never mix.
        removeAllViews()

        coroutineScope.launch(Dispatchers.IO) {
            MultiAdCarouselRenderer(this@MultiAdCarouselView, adData, context)
        }
    }

    override fun loadAd(adData: Map<*, *>, activity: Activity?) {
        // no-op
    }

    /**
     * The player binder is released first, then the callback references are dropped so detached
     * parts cannot reach them.
     */
    override fun onDetachedFromWindow() {
        carousel.playerBinder.release()
        carousel.imageLoader.context = null
        persistentAdTracker.setErrorCallback(null)
        errorCallback = null
        super.onDetachedFromWindow()
    }
}
