/*
 * Shows one ad in a non-cancelable Dialog that is sized in pixels or dp and placed either at
 * explicit coordinates or by gravity. A close button starts invisible and is handed to a launched
 * job together with the auto-close delay. Image ads load through ImageAdLoader and video ads
 * through VideoPlayerManager's player layout, and either can be wrapped in a labeled overlay. The
 * dialog is shown only for a live Activity. Dismissing it clears the stored dialog and calls
 * release. Failures go to errorCallback instead of being thrown.
 */
package ads.carousel

import ads.AdRequestParams
import ads.ImageAd
import ads.VideoAd
import ads.errors.ErrorCode
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import app.ads.render.AdCoordinates
import app.ads.render.NoOpAdCallback
import app.events2.VideoEventListener
import app.view.AdViewFactory
import app.view.toElementMap
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InterstitialPopup(private val coroutineScope: CoroutineScope, adTracker: VideoEventListener) {
    val imageRenderer = ImageAdLoader(coroutineScope, adTracker)
    val nativeRenderer = VideoPlayerManager(coroutineScope, adTracker)
    /**
     * Assigned only after the content is built, and set back to null by the dismiss listener.
     */
    private var dialog: Dialog? = null
    /**
     * Close-button jobs, kept so that release or a failed show path can cancel them.
     */
    private val jobs = mutableListOf<Job>()
    var errorCallback: ErrorCallback? = null

    fun showInterstitial(
        context: Context,
        ad: AdRequestParams,
        cliUbid: String,
        height: Int,
        width: Int,
        gravityType: Int?,
        coordinates: AdCoordinates?,
        isWidthHeightInPixels: Boolean,
        label: String?,
        labelGravity: Int?,
        onClickListener: ((Map<String, Any?>) -> Unit)?,
        onShowListener: ((Map<String, Any?>, String) -> Unit)?,
        interstitialAutoCloseDelaySec: Int?,
    ) {
        try {
            // With isWidthHeightInPixels false, 300 dp at density 2.0 becomes 600 px, and toInt
            // truncates any fraction.
            val widthInPx = if (isWidthHeightInPixels) width else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), context.resources.displayMetrics).toInt()
            val heightInPx = if (isWidthHeightInPixels) height else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics).toInt()

            val newDialog = Dialog(context)
            newDialog.window?.apply {
                setLayout(widthInPx, heightInPx)
                setBackgroundDrawableResource(android.R.color.transparent)
                val layoutParams = attributes
                // Explicit placement needs both x and y to be nonzero. No coordinates, or a point on
                // either axis such as (0, 120), falls back to gravity instead.
                if (coordinates != null && coordinates.x != 0 && coordinates.y != 0) {
                    layoutParams.gravity = Gravity.TOP or Gravity.START
                    layoutParams.x = coordinates.x
                    layoutParams.y = coordinates.y
                } else {
                    // Only BOTTOM or CENTER is honoured, so TOP, any other value, or null all give
                    // CENTER.
                    val gravity = if (gravityType != null && (gravityType == Gravity.BOTTOM || gravityType == Gravity.CENTER)) gravityType else Gravity.CENTER
                    setGravity(gravity)
                }
                // Writing attributes back is what applies the changed gravity and x/y to the
                // window.
                attributes = layoutParams
            }

            // Back presses and outside touches do not close it, so the close button or an outside
            // dismiss() call is the only way out.
            newDialog.setCancelable(false)
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(widthInPx, heightInPx)
            }

            val closeButton = ImageButton(context).apply {
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                background = null
                // INVISIBLE rather than GONE keeps the button's space reserved, so the layout does
                // not shift when it appears.
                visibility = View.INVISIBLE
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.END
                }
                setOnClickListener {
                    // Dismissing fires the dismiss listener set further down, which runs release.
                    dismissDialog(newDialog)
                }
            }

            root.addView(closeButton)
            val closeJob = coroutineScope.launch {
                showButtonAfterDelay(interstitialAutoCloseDelaySec, closeButton)
            }
            jobs.add(closeJob)

            // Ad type ordinal: 0 is an image ad, 1 is a video ad
            when (ad.config.ordinal) {
                0 -> {
                    // A mismatched cast throws ClassCastException, which the outer catch reports
                    // as UNKNOWN.
                    ad as ImageAd
                    // The image view receives the caller's raw width and height along with the
                    // pixel flag, not widthInPx/heightInPx.
                    val adHeightPx = height
                    val adWidthPx = width
                    val imageView = ImageAdLoader.createImageView(context, adWidthPx, adHeightPx, isWidthHeightInPixels)
                    if (!label.isNullOrEmpty()) {
                        root.addView(AdViewFactory.createOverlayLayout(context, label, labelGravity, imageView.layoutParams.width, imageView.layoutParams.height, imageView, null, true))
                    } else {
                        root.addView(imageView)
                    }
                    // The content is set before loadImageAd, so loading works on a view already
                    // attached to the dialog.
                    newDialog.setContentView(root)
                    imageRenderer.loadImageAd(ad, imageView, cliUbid, false, ElementMapCallback(onClickListener, ad))
                }

                1 -> {
                    ad as VideoAd
                    val videoPlayer = nativeRenderer.createPlayerLayout(context, ad, isWidthHeightInPixels, width, height, cliUbid, onClickListener, onShowListener)
                    if (!label.isNullOrEmpty()) root.addView(AdViewFactory.createOverlayLayout(context, label, labelGravity, videoPlayer.layoutParams.width, videoPlayer.layoutParams.height, null, videoPlayer, true))
                    else root.addView(videoPlayer)
                    newDialog.setContentView(root)
                }

                else -> {
                    // Unsupported ad types report a configuration error and drop their close job,
                    // and the dialog is neither stored nor shown.
                    val serviceEx = ErrorCode.CONFIGURATION_ERROR.toException(customMessage = "Unsupported AdType: ${ad.config}", cause = null)
                    errorCallback?.onError(serviceEx.errorCode, serviceEx.errorMessage, serviceEx)
                    closeJob.cancel()
                    jobs.remove(closeJob)
                    return
                }
            }

            dialog = newDialog
            newDialog.setOnDismissListener {
                dialog = null
                release()
            }

            // Check if context is still valid before showing dialog
            if (context is Activity && !context.isFinishing && !context.isDestroyed) {
                newDialog.show()
                // Fires right after show() with the ad's element map and its adUnitId as a string.
                onShowListener?.invoke(ad.toElementMap(), ad.adUnitId.toString())
            } else {
                // Clean up if context is no longer valid
                closeJob.cancel()
                jobs.remove(closeJob)
            }

        } catch (e: Exception) {
            // Any exception while building or showing, including failed casts, is reported as
            // UNKNOWN and the dialog is not shown.
            val serviceEx = ErrorCode.UNKNOWN.toException(customMessage = "Failed to show interstitial popup: ${e.message}", cause = e)
            errorCallback?.onError(serviceEx.errorCode, serviceEx.errorMessage, serviceEx)
        }
    }

    private fun dismissDialog(dialog: Dialog) {
        dialog.dismiss()
    }

    /**
     * Invoked by the dismiss listener and callable directly. Jobs are cancelled and cleared, and
     * the image callback is pointed at NoOpAdCallback so later image events go nowhere.
     */
    fun release() {
        try {
            jobs.forEach {job -> job.cancel() }
            jobs.clear()
            nativeRenderer.safeRelease()
            imageRenderer.adCallback = ImageAdCallbackAdapter(NoOpAdCallback)
        } catch(e: Exception) {
            val serviceEx = ErrorCode.UNKNOWN.toException(customMessage = "Error during resource cleanup: ${e.message}", cause = e)
            errorCallback?.onError(serviceEx.errorCode, serviceEx.errorMessage, serviceEx)
        }
    }
}
