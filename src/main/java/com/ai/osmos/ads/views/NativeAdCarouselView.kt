/*
 * Shows a carousel-style native ad. The constructor hands an optional ErrorCallback to the view,
 * the tracker, the NativeAdManager controller and its nativeManager. It then either loads adData
 * in the background or, when adData is empty, shows a placeholder. loadAd keeps a single Job, so a
 * new load replaces the previous one, and passes the data, this view and the Context to
 * CarouselAdLoadTask on Dispatchers.IO. On detach, the load is cancelled and the controller and
 * its ad states are torn down. Callbacks are then dropped, RecyclerViews in the subtree are
 * emptied, and all children and custom views are released before the superclass detach runs.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads.render.CarouselAdLoadTask
import app.events2.WorkManagerTracker
import app.layout.NativeAdAdapter
import ads.carousel.NativeAdManager
import com.ai.osmos.ads.views.interfaces.NativeAdCarouselViewInterface
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Carousel view API
class NativeAdCarouselView(
    context: Context,
    adData: Map<String, Any?>,
    val adType: NativeAdStyle,
    val adWidth: Int,
    val adHeight: Int?,
    elementWidth: Int?,
    val adLabelText: String?,
    val adLabelAlignment: Int?,
    var customStyle: NativeAdCustomStyle?,
    var customCtaView: View?,
    var customBadgeView: View?,
    attrs: AttributeSet?,
    errorCallback: ErrorCallback?,
    config: AdConfig
) : BaseAdView(context, attrs,config), NativeAdCarouselViewInterface {

    // Ad controller for this view
    val controller = NativeAdManager(coroutineScope,adTracker,config)

    // Current ad loading job
    private var loadJob: Job? = null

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

        // This runs after controller and loadJob are initialized, because Kotlin runs property
        // initializers and init blocks in declaration order. If loadJob were declared below this
        // block, its null initializer would overwrite the Job that loadAd stores here. Inside
        // init, errorCallback and context are the constructor parameters.
        if (adData.isNotEmpty()) {
            loadAd(adData,context)
        }else{
            showPlaceholder(context)
        }
    }


    companion object {
        /**
         * Recursively clears RecyclerViews and their adapters
         * before view cleanup.
         */
        @JvmStatic
        fun clearRecyclerViews(viewGroup: ViewGroup) {
            for (i in 0 until viewGroup.childCount) {
                val child = viewGroup.getChildAt(i) ?: continue
                // when takes the first matching branch. A RecyclerView is cleaned but not recursed
                // into, any other ViewGroup is walked depth-first, and plain views are skipped.
                when (child) {
                    is RecyclerView -> {
                        val adapter = child.adapter
                        // The NativeAdAdapter is released while it is still attached, before the
                        // adapter and layout manager are taken off the list.
                        if (adapter is NativeAdAdapter) {
                            adapter.release()
                        }
                        child.adapter = null
                        child.layoutManager = null
                        child.clearOnScrollListeners()
                        child.recycledViewPool?.clear()
                    }
                    is ViewGroup -> {
                        clearRecyclerViews(child)
                    }
                }
            }
        }
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // Cancelling first keeps only the latest load tracked. Cancellation is cooperative, so an
        // earlier job stops at its next suspension point.
        loadJob?.cancel()

        loadJob = coroutineScope.launch(Dispatchers.IO) {
            CarouselAdLoadTask(adData, this@NativeAdCarouselView, context).run()
        }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {}

    // Clean up all resources and views
    override fun onDetachedFromWindow() {
        // Cancel any pending load coroutines
        loadJob?.cancel()
        loadJob = null
        // Clear controller state
        controller.clear()

        //   Nullify all error callbacks

        controller.errorCallback = null
        controller.nativeManager.errorCallback = null
        controller.nativeManager.adStates.destroy()

        (adTracker as? WorkManagerTracker)?.setErrorCallback(null)

        // Here errorCallback is the inherited property, because constructor parameters are not in
        // scope inside member functions.
        errorCallback = null

        // Release adapters and clear RecyclerViews

        for (i in 0 until childCount) {
            // This pass must run before removeAllViews, since childCount is zero afterwards. A
            // top-level RecyclerView is cleaned here and then, being a ViewGroup, is also passed
            // to clearRecyclerViews, which walks any children it still holds.
            val child = getChildAt(i) ?: continue
            when (child) {
                is RecyclerView  -> {
                    val adapter = child.adapter
                    if (adapter is NativeAdAdapter) adapter.release()
                    child.adapter = null
                    child.layoutManager = null
                    child.clearOnScrollListeners()
                    child.recycledViewPool.clear()
                }
            }
            if (child is ViewGroup) {
                clearRecyclerViews(child)
            }
        }

        // Detach all views and remove listeners

        removeAllViews()

        adClickedListener = null
        onViewLoadListener = null
        customCtaView = null
        customBadgeView = null
        customStyle = null
        // The superclass detach runs last, after every reference this view holds has been dropped.
        super.onDetachedFromWindow()
    }

    override fun getView(): View = this
}
