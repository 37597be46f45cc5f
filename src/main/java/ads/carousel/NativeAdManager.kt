/*
 * Attaches visibility and click tracking to native ads placed in FrameLayout containers, while
 * BaseNativeAdView handles their rendering state. setPreDrawListener adds a listener that checks
 * isHalfVisible on each pre-draw. The first time it passes, the listener fires the show callback,
 * tracks an impression and removes itself. setClickListener forwards clicks to the caller and to
 * adTracker.onAction. clear detaches any remaining listeners, empties pendingViews, destroys the
 * renderer and drops the error callbacks. Errors are reported as UNKNOWN through errorCallback.
 */
package ads.carousel

import ads.NativeAd
import ads.errors.ErrorCode
import ads.nativeview.BaseNativeAdView
import app.events2.VideoEventListener
import app.view.isHalfVisible
import app.view.toElementMap
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Tracks one pre-draw listener per container. Adding a second ad to the same container replaces
 * the map entry and detaches the earlier listener.
 */
class NativeAdManager(
    coroutineScope: CoroutineScope,
    private val adTracker: VideoEventListener,
    config: AdConfig
) {
    val nativeManager = BaseNativeAdView(coroutineScope, adTracker, config)
    var errorCallback: ErrorCallback? = null
    /**
     * clear empties each container in this list and removes it from the list.
     */
    val pendingViews = mutableListOf<FrameLayout>()
    private val preDrawListeners = mutableMapOf<FrameLayout, ViewTreeObserver.OnPreDrawListener>()

    private fun onPreDraw(
        container: FrameLayout,
        onShowListener: ((Map<String, Any?>) -> Unit)?,
        nativeAd: NativeAd,
        cliUbid: String,
        preDrawListener: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener>
    ): Boolean {
        try {
            // Until this passes, the listener stays attached and runs on every frame, so a
            // container that stays off-screen keeps it.
            if (container.isHalfVisible()) {
                onShowListener?.invoke(nativeAd.toElementMap())
                // With a null uclid the show callback still fires, but no impression is tracked.
                nativeAd.uclid?.let {
                    adTracker.trackImpression(it, cliUbid)
                }
                // preDrawListener.element is this same listener, so the listener removes itself.
                container.viewTreeObserver.removeOnPreDrawListener(preDrawListener.element)
                preDrawListeners.remove(container)
            }
        } catch (e: Exception) {
            // On failure the listener is still detached, so a broken check does not throw again on
            // every frame.
            e.reportError("Error in 50% viewport impression tracking")
            container.viewTreeObserver.removeOnPreDrawListener(preDrawListener.element)
            preDrawListeners.remove(container)
        }
        // Returning true lets the current frame draw whether or not the impression fired.
        return true
    }

    fun clear() {
        // The predicate returns true for each entry, so every listener is detached and the map
        // ends up empty.
        preDrawListeners.entries.removeAll(PreDrawListenerRemover.instance)
        pendingViews.removeAll(ContainerCleaner.instance)
        nativeManager.destroy()
        errorCallback = null
        nativeManager.errorCallback = null
        // adStates is cleared after destroy, once both error callbacks are null.
        nativeManager.adStates.clear()
    }

    /** Reports a render failure of the native tasks (message already carries the cause's text). */
    fun reportError(message: String, e: Exception) {
        val serviceEx = ErrorCode.UNKNOWN.toException(customMessage = message, cause = e)
        errorCallback?.onError(serviceEx.errorCode, serviceEx.errorMessage, serviceEx)
    }

    private fun Exception.reportError(context: String) {
        val serviceEx = ErrorCode.UNKNOWN.toException(customMessage = "$context: $message", cause = this)
        errorCallback?.onError(serviceEx.errorCode, serviceEx.errorMessage, serviceEx)
    }

    fun setPreDrawListener(
        container: FrameLayout,
        nativeAd: NativeAd,
        cliUbid: String,
        onShowListener: ((Map<String, Any?>) -> Unit)?
    ) {
        try {
            // The ObjectRef lets the lambda refer to the listener, which is created only
            // afterwards.
            val preDrawListener = Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener>()
            val listener = ViewTreeObserver.OnPreDrawListener {
                onPreDraw(container, onShowListener, nativeAd, cliUbid, preDrawListener)
            }
            preDrawListener.element = listener
            // A listener this replaces would stay on the view tree, out of clear()'s reach.
            preDrawListeners.put(container, listener)?.let { old ->
                container.viewTreeObserver.removeOnPreDrawListener(old)
            }
            container.viewTreeObserver.addOnPreDrawListener(preDrawListener.element)
        } catch (e: Exception) {
            e.reportError("Failed to set view load listener")
        }
    }

    private fun onAdClicked(
        onClickListener: ((Map<String, Any?>) -> Unit)?,
        nativeAd: NativeAd,
        cliUbid: String,
        view: View
    ) {
        onClickListener?.invoke(nativeAd.toElementMap())
        // A null uclid skips action tracking, but the click callback above still runs.
        nativeAd.uclid?.let {
            adTracker.onAction(it, cliUbid)
        }
    }

    fun setClickListener(
        layout: FrameLayout,
        nativeAd: NativeAd,
        cliUbid: String,
        onClickListener: ((Map<String, Any?>) -> Unit)?
    ) {
        try {
            layout.setOnClickListener {
                onAdClicked(onClickListener, nativeAd, cliUbid, it)
            }
        } catch (e: Exception) {
            e.reportError("Failed to set ad clicked listener")
        }
    }
}
