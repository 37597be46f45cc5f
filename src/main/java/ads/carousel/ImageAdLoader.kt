/*
 * Loads image ads into ImageViews and wires up their impression, detach and click handling.
 * loadImageAd and loadImageUrl return at once and hand the work to coroutines on Dispatchers.IO
 * within the caller's scope, so that scope's lifetime bounds the loads. createImageView builds a
 * centered FIT_CENTER ImageView sized from pixel or dp dimensions. attachImpressionTracking runs
 * the optional adCallback, registers a pre-draw listener and an attach-state listener that
 * reference each other, and then installs the click listener, which reports clicks to adTracker.
 */
package ads.carousel

import ads.ImageAd
import ads.nativeview.DimensionUtils
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.events2.VideoEventListener
import app.view.toElementMap
import com.ai.osmos.utils.error.ErrorCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageAdLoader(
    private val coroutineScope: CoroutineScope,
    internal val adTracker: VideoEventListener,
) {
    /**
     * Optional; when null, attachImpressionTracking skips this notification and still sets up the
     * listeners.
     */
    internal var adCallback: ImageAdCallbackAdapter? = null
    var errorCallback: ErrorCallback? = null

    fun loadImageAd(imageAd: ImageAd, imageView: ImageView, cliUbid: String, skipTracking: Boolean?, onClick: ((Map<String, Any?>) -> Unit)?) {
        // The element's media URL (the one BaseAdView.isImageUrl validated) is what is loaded.
        val imageUrl = imageAd.elements.url
        // Launched rather than run inline so the caller returns at once; loadImage receives the
        // skipTracking flag and onClick as given.
        coroutineScope.launch(Dispatchers.IO) {
            this@ImageAdLoader.loadImage(imageUrl, imageView, skipTracking, imageAd, cliUbid, onClick)
        }
    }

    fun loadImageUrl(imageUrl: String, imageView: ImageView) {
        coroutineScope.launch(Dispatchers.IO) {
            this@ImageAdLoader.loadNativeImage(imageUrl, imageView)
        }
    }

    companion object {
        @JvmStatic
        fun createImageView(context: Context, cpm_width: Int, cpm_height: Int, cpm_is_px: Boolean): ImageView {
            var cpm_width = cpm_width
            var cpm_height = cpm_height
            // When cpm_is_px is false the sizes are dp and are converted through DimensionUtils
            // with COMPLEX_UNIT_DIP; when true they are used as given.
            if (!cpm_is_px) {
                cpm_width = DimensionUtils.convertDpToPx(context, TypedValue.COMPLEX_UNIT_DIP, cpm_width).toInt()
            }

            if (!cpm_is_px) {
                cpm_height = DimensionUtils.convertDpToPx(context, TypedValue.COMPLEX_UNIT_DIP, cpm_height).toInt()
            }

            val imageView = ImageView(context)
            val layoutParams = FrameLayout.LayoutParams(
                cpm_width,
                cpm_height
            )
            layoutParams.gravity = Gravity.CENTER
            imageView.layoutParams = layoutParams
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            return imageView
        }

        @JvmStatic
        fun attachImpressionTracking(
            loader: ImageAdLoader,
            imageAd: ImageAd,
            imageView: ImageView,
            cliUbid: String,
            onClick: ((Map<String, Any?>) -> Unit)?,
        ) {
            loader.adCallback?.invoke(imageAd, cliUbid)
            // Both refs exist before either listener, so each listener can hold the other's ref;
            // detachRemoverRef is still empty when passed below and is filled in the next step.
            val impressionRef = Ref.ObjectRef<ImpressionOnPreDrawListener?>()
            val detachRemoverRef = Ref.ObjectRef<View.OnAttachStateChangeListener?>()
            impressionRef.element = ImpressionOnPreDrawListener(
                imageView, loader, imageAd, cliUbid, detachRemoverRef
            )
            detachRemoverRef.element = DetachCleanupListener(impressionRef, imageView)
            imageView.addOnAttachStateChangeListener(detachRemoverRef.element!!)
            imageView.viewTreeObserver.addOnPreDrawListener(impressionRef.element!!)
            loader.setClickListener(imageView, imageAd, cliUbid, onClick)
        }
    }

    private fun setClickListener(
        imageView: ImageView,
        imageAd: ImageAd,
        cliUbid: String,
        onClick: ((Map<String, Any?>) -> Unit)?,
    ) {
        imageView.setOnClickListener {
            onClick?.invoke(imageAd.toElementMap())
            // Runs on every click, after onClick, even when onClick is null.
            adTracker.onAction(imageAd.uclid, cliUbid)
        }
    }
}
