package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import ads.carousel.ImageAdCallbackAdapter
import ads.carousel.ImageAdLoader
import ads.carousel.VideoPlayerManager
import app.ads.render.BannerAdLoader
import app.ads.render.NoOpAdCallback
import app.events2.WorkManagerTracker
import com.ai.osmos.ads.views.interfaces.BannerAdViewInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Banner ad view for rendering banner ads in a FrameLayout container.
 * Shows a hidden placeholder when the ad data is empty.
 * Forwards the error callback to its helpers and releases them when detached.
 *
 * @property adData The banner ad data to render.
 * @property adWidth The configured width of the ad view (View.width is the measured one).
 * @property adHeight The configured height of the ad view.
 * @property adLabelText The text of the ad label; without it no label is shown.
 * @property adLabelAlignment The gravity of the ad label.
 * @property errorCallback Optional error callback for handling ad rendering issues.
 * @property context The Android context for view creation and resource access.
 */
class BannerAdView(
    context: Context,
    adData: Map<String, Any?>,
    internal val adWidth: Int?,
    internal val adHeight: Int?,
    internal val adLabelText: String?,
    internal val adLabelAlignment: Int?,
    errorCallback: ErrorCallback?,
    config: AdConfig,
    attrs: AttributeSet? = null
) :
    BaseAdView(context, attrs,config), BannerAdViewInterface {

    /**
     * The loader and the player manager share this view's coroutine scope, so cancelling the
     * scope's job on detach also stops their work.
     */
    internal val bannerLoader = ImageAdLoader(coroutineScope, adTracker)
    internal val bannerPlayerManager = VideoPlayerManager(coroutineScope, adTracker)



    init {
        errorCallback?.let {
            setErrorCallback(it)
            (adTracker as? WorkManagerTracker)?.setErrorCallback(it)
            // The error callback is handed to the view, the tracker, the player manager and the image
            // loader, so each one reports through the same callback.
            bannerPlayerManager.errorCallback = it
            bannerLoader.errorCallback = it
        }

        // An empty map never starts a load; a hidden placeholder is shown instead, so the view
        // takes up no visible space.
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showPlaceholder(context)
        }
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context){
      // Loading runs on the IO dispatcher, away from the main thread; the scope's exception
      // handler absorbs anything it throws.
      coroutineScope.launch(Dispatchers.IO){
          BannerAdLoader(adData,this@BannerAdView, context).load()
      }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
    }

    override fun getView(): View {
        return this
    }

    override fun onDetachedFromWindow() {
        bannerPlayerManager.safeRelease()
        // The adapter is first set to a no-op callback and then cleared, so nothing is left to
        // call back into this view after detach.
        bannerLoader.adCallback = ImageAdCallbackAdapter(NoOpAdCallback)
        bannerLoader.adCallback = null
        bannerPlayerManager.errorCallback = null
        bannerLoader.errorCallback = null
        (adTracker as? WorkManagerTracker)?.setErrorCallback(null)
        // This clears the callback before the base cleanup, which clears the listeners again and
        // cancels the job when the context is not a LifecycleOwner.
        errorCallback = null
        super.onDetachedFromWindow()
    }
}
