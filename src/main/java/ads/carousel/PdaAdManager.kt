/*
 * Builds PDA ad views inside FrameLayout containers that it records. The style picks
 * PdaAdRenderer's vertical or horizontal view. Each container gets click tracking, and show is
 * reported at once on creation rather than when the view becomes visible. clear detaches any
 * listeners held in preDrawListeners, empties every recorded container, drops the error callback
 * and releases the renderer, swallowing any exception along the way. Errors are reported as
 * PARSING_ERROR, and "Unknown error" stands in for a missing message.
 */
package ads.carousel

import ads.PdaAd
import ads.errors.ErrorCode
import app.ads.render.PdaAdRenderer
import app.events2.VideoEventListener
import app.view.toElementMap
import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope

class PdaAdManager(
    coroutineScope: CoroutineScope,
    private val adTracker: VideoEventListener,
    config: AdConfig
) {
    val pdaManager = PdaAdRenderer(coroutineScope, adTracker, config)
    var errorCallback: ErrorCallback? = null
    /**
     * Every container made by createContainer, including empty ones for unsupported styles; clear
     * empties them.
     */
    private val containers = mutableListOf<FrameLayout>()
    private val preDrawListeners = mutableMapOf<FrameLayout, ViewTreeObserver.OnPreDrawListener>()

    fun clear() {
        try {
            // Each removal has its own catch, so one failing view does not stop cleanup of the
            // rest.
            preDrawListeners.forEach { (view, listener) ->
                try {
                    view.viewTreeObserver.removeOnPreDrawListener(listener)
                } catch (_: Exception) { /* Ignore */ }
            }
            preDrawListeners.clear()
            containers.forEach { container ->
                try { container.removeAllViews() } catch (_: Exception) { /* Ignore */ }
            }
            containers.clear()
            // Nulled before pdaManager.release, so errors raised after this point reach no
            // callback.
            errorCallback = null
            pdaManager.release()
        } catch (_: Exception) { /* Clean up aggressively */ }
    }

    private fun createContainer(context: Context): FrameLayout =
        FrameLayout(context).also { containers.add(it) }

    private fun setClickListener(
        layout: FrameLayout,
        pdaAd: PdaAd,
        cliUbid: String,
        onClickListener: ((Map<String, Any?>) -> Unit)?,
    ) {
        try {
            // The inner catch keeps exceptions from the caller's listener or from tracking from
            // escaping the click dispatch.
            layout.setOnClickListener {
                try {
                    onClickListener?.invoke(pdaAd.toElementMap())
                    // An empty uclid skips action tracking, but the caller's listener above has
                    // already run.
                    if (pdaAd.uclid.isNotEmpty()) adTracker.onAction(pdaAd.uclid, cliUbid)
                } catch (e: Exception) {
                    e.reportError("Failed to handle ad click event")
                }
            }
        } catch (e: Exception) {
            e.reportError("Failed to set ad click listener")
        }
    }

    fun createPdaView(
        context: Context,
        cliUbid: String,
        pdaAd: PdaAd,
        adType: NativeAdStyle,
        pdaAdMaxHeight: Int,
        pdaAdMaxWidth: Int?,
        pdaAdCustomStyle: PDAAdCustomStyle,
        label: String?,
        labelGravity: Int?,
        tagImage: View?,
        onClickListener: ((Map<String, Any?>) -> Unit)?,
        onShowListener: (Map<String, Any?>, String) -> Unit
    ): FrameLayout {
        return try {
            // Any NativeAdStyle other than Vertical or Horizontal leaves the container empty, yet
            // it still gets a click listener and a show event.
            val container = createContainer(context).also { container ->
                when (adType) {
                    NativeAdStyle.Vertical -> {
                        container.addView(
                            pdaManager.createVerticalView(
                                context,
                                pdaAd,
                                pdaAdMaxHeight,
                                pdaAdMaxWidth,
                                pdaAdCustomStyle,
                                label,
                                labelGravity,
                                tagImage,
                                onShowListener,
                                onClickListener
                            )
                        )
                    }

                    NativeAdStyle.Horizontal -> {
                        container.addView(
                            pdaManager.createHorizontalView(
                                context,
                                pdaAd,
                                pdaAdMaxHeight,
                                pdaAdMaxWidth,
                                pdaAdCustomStyle,
                                label,
                                labelGravity,
                                tagImage,
                                onShowListener,
                                onClickListener
                            )
                        )
                    }

                    else -> {}
                }
            }
            // Set on the container, so a click anywhere on it triggers both the caller's listener
            // and action tracking.
            setClickListener(container, pdaAd, cliUbid, onClickListener)
            // cliUbid is passed as the second argument, and the event fires whether or not
            // anything was added to the container.
            onShowListener.invoke(pdaAd.toElementMap(), cliUbid)
            container
        } catch (e: Exception) {
            // The fallback FrameLayout is not recorded in containers, but a container created
            // before the failure stays recorded.
            e.reportError("Failed to render PDA ad view")
            FrameLayout(context)
        }
    }

    private fun Exception.reportError(context: String) {
        val serviceEx = ErrorCode.PARSING_ERROR.toException(customMessage = "$context: ${message ?: "Unknown error"}", cause = this)
        errorCallback?.onError(serviceEx.errorCode, serviceEx.errorMessage, serviceEx)
    }

}
