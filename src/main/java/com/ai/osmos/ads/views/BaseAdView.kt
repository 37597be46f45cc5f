package com.ai.osmos.ads.views

import ads.AdRequestParams
import ads.ImageAd
import ads.VideoAd
import ads.errors.ErrorCode
import ads.errors.ServiceException
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.ads.render.AdCoordinates
import app.ads.render.AdExceptionHandler
import app.ads.render.CoreFactoryProvider
import app.ads.render.LayoutResult
import app.ads.render.VideoActionContinuation
import app.events2.VideoEventListener
import app.state.FlagHolder
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.math.min

/**
 * Base class for all Osmos SDK ad views providing common functionality and lifecycle management.
 *
 * This abstract class handles common ad view operations including view creation,
 * resource management, event listeners, and error handling.
 *
 * Key features:
 * - **Lifecycle Management**: Resource cleanup on detachment
 * - **Event Handling**: Click, item click and view load listeners
 * - **Error Handling**: Simple error callback system
 * - **Resource Management**: Cleanup of coroutines and listeners
 * - **Memory Safety**: Thread-safe listener management and coroutine scoping
 */
abstract class BaseAdView : FrameLayout {
    /**
     * Creates the ad view with optional XML attributes and the SDK configuration.
     *
     * @param context The Android context for view creation
     * @param attrs Optional attribute set from XML layout
     */
    constructor(context: Context, attrs: AttributeSet?, config: AdConfig) : super(context, attrs) {
        this.config = config
    }

    /**
     * Central coroutine scope for managing asynchronous operations within ad views.
     *
     * Uses SupervisorJob to prevent cascading cancellations; the job is cancelled on
     * view detachment when the context is not a LifecycleOwner.
     */
    val job = SupervisorJob()
    /**
     * AdExceptionHandler turns every uncaught failure in this scope into an UNKNOWN error on the
     * view's error callback, so a failing load never crashes the app.
     */
    val coroutineScope = CoroutineScope(
        Dispatchers.Main + job + AdExceptionHandler(CoroutineExceptionHandler.Key, this)
    )

    /**
     * Event tracker for the ad, created lazily on first use.
     */
    // The tracker is created only when first accessed; subclasses that touch it during
    // construction create it at that point.
    val adTracker: VideoEventListener by lazy(CoreFactoryProvider(context, this))

    /**
     * SDK configuration this view was created with.
     */
    internal val config: AdConfig

    @Volatile
    var adClickedListener: ((Map<String, Any?>) -> Unit)? = null

    companion object {
        @JvmField
        var screenSizeIndex=0


        /**
         * Returns the ad unit ID of the provided ad data, or an empty string if it is missing.
         *
         * @param d The ad details containing the ad unit ID
         * @return The ad unit ID or empty string
         */
        fun getAdUnitIdOrEmpty(d: AdRequestParams): String {
            return d.adUnitId ?: run {
                ""
            }
        }


        /**
         * Clamps ad content dimensions to fit the device screen.
         *
         * Each dimension is limited to 80% of the matching screen dimension, and
         * the coordinates are limited to the space left on screen.
         *
         * @param originalHeight The original height of the ad content
         * @param originalWidth The original width of the ad content
         * @param originalCoordinates Optional original coordinate positions
         * @return LayoutResult containing calculated size and coordinates
         */
        internal fun computeAdSize(
            originalHeight: Int,
            originalWidth: Int,
            originalCoordinates: AdCoordinates?
        ): LayoutResult {
            // Set reserved space for padding and margins
            val reservedHorizontal = 16
            // The vertical reserve is larger than the horizontal one, 34 against 16 pixels; both
            // are taken off the screen size before the coordinates are limited.
            val reservedVertical = 34
            // Get both dimensions
            val displayMetrics = Resources.getSystem().displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            // Calculate 80% of each dimension for max allowed size
            val maxWidth = (screenWidth * 0.8f).toInt()
            // For example, a 1080x2400 screen gives a maximum ad size of 864x1920.
            val maxHeight = (screenHeight * 0.8f).toInt()
            // Clamp the ad size
            val finalWidth = min(originalWidth, maxWidth)
            val finalHeight = min(originalHeight, maxHeight)
            // Adjust coordinates to fit available space
            val availableWidth = screenWidth - finalWidth - reservedHorizontal
            // On that screen, a 900x500 ad is reduced to 864 wide. That leaves 1080-864-16=200
            // pixels of width for X and 2400-500-34=1866 pixels of height for Y.
            val availableHeight = screenHeight - finalHeight - reservedVertical
            val adjustedX = originalCoordinates?.x?.coerceAtMost(availableWidth)
            val adjustedY = originalCoordinates?.y?.coerceAtMost(availableHeight)
            // The flag is set whenever the 80% limit reduced either dimension; callers then take
            // the size as pixels.
            val wasClamped = finalWidth != originalWidth || finalHeight != originalHeight
            return LayoutResult(
                finalWidth,
                finalHeight,
                if (adjustedX != null && adjustedY != null) {
                    // Coordinates are kept only when both axes are present; if either one is
                    // missing, the result has no coordinates at all.
                    AdCoordinates(adjustedX, adjustedY)
                } else {
                    null
                },
                wasClamped
            )
        }


        /**
         * Returns the given width and height, falling back to the defaults for null values.
         *
         * @param width Optional width value, defaults to provided defaultWidth if null
         * @param height Optional height value, defaults to provided defaultHeight if null
         * @param defaultWidth The width used when width is null
         * @param defaultHeight The height used when height is null
         * @return Pair containing the width and height values
         */
        fun clampSize(
            width: Int?,
            height: Int?,
            defaultWidth: Int,
            defaultHeight: Int
        ): Pair<Int, Int> {
            // Despite the name, this method applies no bounds; it only replaces null values with
            // the defaults.
            return Pair(
                width ?: defaultWidth,
                height ?: defaultHeight
            )
        }

        fun isOsmosPdaAsset(crt: String): Boolean {
            return crt.startsWith("osmos_pda_banner/") ||
                    crt.startsWith("osmos_pda_video/") ||
                    crt.startsWith("osmos_pda_carousel/")
        }
    }

    /**
     * This uses the same 80% limit as computeAdSize and reads the system display metrics, not this
     * view's measured size.
     */
    fun getScreenHeightWidth(): Pair<Int, Int> = run {
        val displayMetrics = Resources.getSystem().displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val maxWidth = (screenWidth * 0.8f).toInt()
        val maxHeight = (screenHeight * 0.8f).toInt()
        Pair(maxWidth, maxHeight)
    }

    /** The render side reads the same pair as a property; its JVM name keeps it apart from the function. */
    val screenHeightWidth: Pair<Int, Int>
        @JvmName("screenHeightWidthPair") get() = getScreenHeightWidth()


    @Volatile
    @JvmField
    var errorCallback: ErrorCallback? = null
    fun reportError(customMessage: String, error: ErrorCode) {
        val sdkException = ServiceException(error.code, customMessage, null)
        // Without a registered callback, the error is dropped silently.
        errorCallback?.onError(sdkException.errorCode, sdkException.errorMessage, sdkException)
    }

    @Volatile
    var itemClickedListener: ((Map<String, Any?>?, Map<String, Any?>, String) -> Unit)? =
        null

    var onViewLoadListener: ((Map<String, Any?>, String) -> Unit)? = null

    fun clearListeners() {
        // The lock on this view makes the four fields clear together, relative to other code that
        // holds the same lock.
        synchronized(this) {
            adClickedListener = null
            onViewLoadListener = null
            itemClickedListener = null
            errorCallback = null
        }
    }

    fun setAdClickListener(listener: (Map<String, Any?>) -> Unit) {
        adClickedListener = listener
    }

    fun setAdItemClickListener(listener: (Map<String, Any?>?, Map<String, Any?>, String) -> Unit) {
        itemClickedListener = listener
    }

    fun setViewLoadListener(listener: (Map<String, Any?>, String) -> Unit) {
        onViewLoadListener = listener
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    fun clearErrorCallback() {
        errorCallback = null
    }

    fun isSupportedFormat(format: String, type: VideoActionContinuation): Boolean {
        val supportedImageFormats = listOf("png", "jpg", "jpeg", "gif")
        val supportedVideoFormats =
            listOf("mp4", "webm", "mov", "m4v", "mkv", "wmv", "mpd", "m3u8")
        val supported = when (type) {
            VideoActionContinuation.IMAGE -> supportedImageFormats
            VideoActionContinuation.VIDEO -> supportedVideoFormats
        }
        // Matching is exact and case-sensitive, so callers must lowercase the extension first. A
        // URL with no dot yields "", which is never supported.
        if (!supported.contains(format)) {
            val errorEnum = when (type) {
                VideoActionContinuation.IMAGE -> ErrorCode.UNSUPPORTED_IMAGE_FORMAT
                VideoActionContinuation.VIDEO -> ErrorCode.UNSUPPORTED_VIDEO_FORMAT
            }
            reportError(errorEnum.message, errorEnum)
            return false
        }
        return true
    }

    fun isImageUrl(d: AdRequestParams): Boolean {
        if (d is ImageAd) {
            val url = d.elements.url.trim().lowercase()

            // Only the text after the last dot is kept, and then everything from '?' on is cut. So
            // "a.PNG?x=1" becomes "png". A dot inside the query string still breaks this, since
            // the last dot is used.
            val cleanUrl = url.substringAfterLast('.', "").substringBefore('?').lowercase()


            return isSupportedFormat(cleanUrl, VideoActionContinuation.IMAGE)
        }
        return true
    }

    fun isPlayableVideo(d: AdRequestParams): Boolean {
        if (d is VideoAd) {
            try {
                // The video check fails early when the media3 UI classes are absent at runtime;
                // this avoids a crash later when the player view is built.
                Class.forName("androidx.media3.ui.PlayerView")
            } catch (e: ClassNotFoundException) {
                reportError(
                    "ExoPlayer UI module is missing. Please include 'media3-ui' dependency in your app.",
                    ErrorCode.EXOPLAYER_UI_MISSING
                )
                return false
            }
            val url = d.elements.url.trim().lowercase()
            val cleanUrl = url.substringAfterLast('.', "").substringBefore('?')
            if (!isSupportedFormat(cleanUrl, VideoActionContinuation.VIDEO)) {
                // isSupportedFormat has already reported the unsupported extension.
                return false
            }
            // Formats played without an extra media3 module
            val coreFormats = listOf("mp4", "webm", "mov", "m4v", "mkv", "wmv")
            // HLS and DASH need extra media3 modules, so each is confirmed to be present by
            // loading a class by name.
            if (!coreFormats.contains(cleanUrl)) {
                when (cleanUrl) {
                    "m3u8" -> {
                        try {
                            Class.forName("androidx.media3.exoplayer.hls.HlsMediaSource")
                        } catch (e: ClassNotFoundException) {
                            reportError(
                                "HLS support is missing. Please include 'media3-exoplayer-hls' dependency in your app.",
                                ErrorCode.HLS_SUPPORT_MISSING
                            )
                            return false
                        }
                    }

                    "mpd" -> {
                        try {
                            Class.forName("androidx.media3.exoplayer.dash.DashMediaSource")
                        } catch (e: ClassNotFoundException) {
                            reportError(
                                "DASH support is missing. Please include 'media3-exoplayer-dash' dependency in your app.",
                                ErrorCode.DASH_SUPPORT_MISSING
                            )
                            return false
                        }
                    }

                    else -> {
                        reportError("Unsupported video format", ErrorCode.UNSUPPORTED_VIDEO_FORMAT)
                        return false
                    }
                }
            }
            return true
        }
        // Ads that are not video pass this check unchanged.
        return true
    }

    fun showPlaceholder(context: Context) {
        removeAllViews()
        val placeholder = TextView(context).apply {
            text = ""
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // The placeholder is GONE and has empty text, so it keeps the container non-empty
            // without showing anything.
            visibility = View.GONE
        }
        addView(placeholder)
    }

    override fun onDetachedFromWindow() {
        try {
            val lifecycleOwner = context as? LifecycleOwner
            // When the context is a LifecycleOwner, the job is not cancelled here.
            if (lifecycleOwner == null) {
                synchronized(job) {
                    if (job.isActive) {
                        try {
                            job.cancelChildren()
                            // The lock together with the isActive check makes this cancellation
                            // run at most once, even if detach is entered again.
                            job.cancel()
                        } catch (e: IllegalStateException) {
                            if (FlagHolder.isInitialized) Log.d("OSMOS_SDK", "BaseAdView Job already cancelled during cleanup")
                        }
                    }
                }
            }
            clearListeners()
        } catch (e: Exception) {
            if (FlagHolder.isInitialized) Log.d("OSMOS_SDK", "BaseAdView Error during cleanup")
        } finally {
            // The finally block makes sure the framework detach always runs, even when the cleanup
            // throws.
            super.onDetachedFromWindow()
        }
    }
}
