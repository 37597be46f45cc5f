/*
 * Builds a floating, draggable picture-in-picture ad box: a rounded black frame placed bottom-end
 * with 16dp margins, or at the given coordinates, holding close and fullscreen icon buttons, a
 * mute button only when a player is supplied, and an optional label. Media views are pushed in
 * later through setVideoView or setImageView, beneath the buttons. One touch listener both drags
 * the box inside its parent and turns near-still taps into clicks, which report the ad to the
 * click listener and the tracker. Detaching from the window runs release, which drops the button
 * callbacks and the video view.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.utils.error.ErrorCallback
import ads.errors.ServiceException
import app.events2.CoroutineEventTracker
import app.events2.WorkManagerTracker
import kotlin.math.abs
import ads.VideoAd
import app.ads.render.AdCoordinates
import app.ads.render.PipCallbackInvoker
import app.ads.render.MuteToggleAction
import app.ads.render.PipDismissCallback
import app.state.FlagHolder
import app.view.AdViewFactory
import app.view.dp
import app.view.toElementMap

/**
 * The tracker is typed Any and is only matched to a concrete tracker type when a click happens.
 */
class InAppPIPView(
    context: Activity,
    cliUbid: String,
    internal val tracker: Any,
    height: Int,
    width: Int,
    videoAd: VideoAd,
    exoPlayer: ExoPlayer?,
    coordinates: AdCoordinates?,
    labelText: String?,
    labelGravity: Int?,
    adClickedListener: ((Map<String, Any?>) -> Unit)?,
    errorCallback: ErrorCallback?
) : FrameLayout(context, null) {

    /**
     * Receives failures raised inside release; setErrorCallback replaces it at any time.
     */
    @JvmField
    internal var errorCallback: ErrorCallback? = errorCallback

    /**
     * Both media views are assigned only through their setters, so they stay uninitialized until
     * called; release checks videoView before touching it.
     */
    private lateinit var imageView: View
    private lateinit var videoView: View

    lateinit var closeButton: ImageButton
        private set

    lateinit var muteButton: ImageButton
        private set
    lateinit var fullscreenButton: ImageButton
        private set

    internal val player: ExoPlayer?

    private var dragStartX = 0f
    /**
     * dragStartX/Y hold the offset from the view's position to the finger, and pressX/Y hold the
     * raw press point for the click test.
     */
    private var dragStartY = 0f
    private var pressX = 0f
    private var pressY = 0f

    /**
     * Starts true, so the init block always resolves the "mute" drawable for the mute button.
     */
    internal var isMuted = true

    /** Fired by the close button (PipDismissCallback), the mute button (MuteToggleAction) and the fullscreen button (PipCallbackInvoker). */
    internal var onDismissed: (() -> Unit)? = null
    internal var onMuteToggled: (() -> Unit)? = null
    internal var onFullscreenClick: (() -> Unit)? = null

    init {
        this.player = exoPlayer
        // Every icon button is 36dp square, converted to pixels for this screen.
        val size = AdViewFactory.dpToPx(context, 36)
        val params = LayoutParams(width, height).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            val margin = 16.dp(context)
            setMargins(margin, margin, margin, margin)
        }

        // Given coordinates set the position in parent pixels through x and y, in place of the
        // default placement.
        coordinates?.let {
            this.x = it.x.toFloat()
            this.y = it.y.toFloat()
        }

        layoutParams = params

        background = GradientDrawable().apply {
            cornerRadius = 12.dp(context).toFloat()
            setColor(Color.BLACK)
        }

        closeButton = AdViewFactory.createIconButton(
            context,
            android.R.drawable.ic_menu_close_clear_cancel,
            size,
            Gravity.TOP or Gravity.END,
            4.dp(context),
            4.dp(context),
            0,
            PipDismissCallback(this)
        )

        // The mute button is created and added only with a player, so muteButton stays
        // uninitialized for image ads and reading it then would throw.
        if (this.player != null) {
            val muteResName = if (isMuted) "mute" else "unmute"
            val muteIcon = context.resources.getIdentifier(muteResName, "drawable", context.packageName)

            muteButton = AdViewFactory.createIconButton(
                context,
                muteIcon,
                size,
                Gravity.END or Gravity.BOTTOM,
                0,
                4.dp(context),
                4.dp(context),
                MuteToggleAction(this, context, videoAd, cliUbid)
            )

            addView(muteButton)
        }

        // getIdentifier returns 0 when no drawable named "fullscreen" exists in the app package.
        val fullscreenIcon = context.resources.getIdentifier("fullscreen", "drawable", context.packageName)
        fullscreenButton = AdViewFactory.createIconButton(
            context,
            fullscreenIcon,
            size,
            Gravity.TOP or Gravity.END,
            4.dp(context),
            50.dp(context),
            0,
            PipCallbackInvoker(this)
        )

        addView(fullscreenButton)

        // FrameLayout draws later children on top, so the close button is drawn over the
        // fullscreen and mute buttons.
        addView(closeButton)

        // Drag the view inside its parent; a touch that barely moves counts as a click
        setOnTouchListener { _, event ->
            val parentView = parent as? View ?: return@setOnTouchListener false
            // Any other action, including ACTION_CANCEL, returns false and is not consumed.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // With the view at x=100 and a touch at rawX=150, the offset is 50; moving to
                    // rawX=300 then puts x at 250.
                    dragStartX = event.rawX - this.x
                    dragStartY = event.rawY - this.y
                    pressX = event.rawX
                    pressY = event.rawY
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val newX = event.rawX - dragStartX
                    val newY = event.rawY - dragStartY
                    // A parent smaller than this view pins it at 0 (an empty range would make
                    // coerceIn throw).
                    val maxX = maxOf(0, parentView.width - this.width)
                    val maxY = maxOf(0, parentView.height - this.height)
                    // With parent width 1080 and view width 400, x stays within 0..680, so 900 is
                    // clamped to 680.
                    this.x = newX.coerceIn(0f, maxX.toFloat())
                    this.y = newY.coerceIn(0f, maxY.toFloat())
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // Distances are raw pixels from the first press; a finger that drags away and
                    // comes back within 10px of it still counts as a click.
                    val deltaX = abs(event.rawX - pressX)
                    val deltaY = abs(event.rawY - pressY)
                    val threshold = 10f

                    if (deltaX < threshold && deltaY < threshold) {
                        performClick()
                    }
                    true
                }

                else -> false
            }
        }

        if (labelText != null && labelText.isNotEmpty()) {
            addView(AdViewFactory.createLabel(context, labelText, labelGravity))
        }

        this.setOnClickListener {
            adClickedListener?.invoke(videoAd.toElementMap())
            val uclid = videoAd.uclid
            // Only the two known tracker types are told about the click; any other type is only
            // logged, and only in debug builds.
            when (tracker) {
                is WorkManagerTracker -> {
                    tracker.onAction(uclid, cliUbid)
                }

                is CoroutineEventTracker -> {
                    tracker.onAction(uclid, cliUbid)
                }

                else -> {
                    if (FlagHolder.DEBUG) {
                        Log.d("OSMOS", "Unknown tracker type: ${tracker.javaClass.simpleName}")
                    }
                }
            }
        }
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    /**
     * Inserting at index 0 draws the media below the buttons, and making it non-clickable lets
     * touches fall through to this view's drag and click handling.
     */
    fun setVideoView(view: View) {
        this.videoView = view
        view.isClickable = false
        view.isFocusable = false
        addView(view, 0)
    }

    fun setImageView(view: View) {
        this.imageView = view
        view.isClickable = false
        view.isFocusable = false
        addView(view, 0)
    }

    fun setOnCloseClick(listener: () -> Unit) {
        onDismissed = listener
    }

    fun setOnMuteToggleClick(listener: () -> Unit) {
        onMuteToggled = listener
    }

    fun setOnFullscreenClick(listener: () -> Unit) {
        onFullscreenClick = listener
    }

    /**
     * Release runs before the superclass detach, while the children are still attached.
     */
    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    /**
     * Only the video view is removed here; the image view and the buttons stay in place.
     */
    fun release() {
        try {
            this.onDismissed = null
            this.onMuteToggled = null
            this.onFullscreenClick = null

            if (::videoView.isInitialized) {
                removeView(videoView)
            }
        } catch (e: Exception) {
            // Any exception while clearing is reported to errorCallback as ERROR_UNKNOWN instead
            // of being thrown to the caller.
            val errorMsg = "Error releasing PIP view: ${e.message}"
            val exception = ServiceException("ERROR_UNKNOWN", errorMsg, e)
            errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
        }
    }
}
