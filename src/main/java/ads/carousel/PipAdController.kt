/*
 * Shows a video ad as a floating picture-in-picture view on an activity's window, with a
 * fullscreen mode and teardown. showPip replaces any earlier PIP, builds an ExoPlayer and
 * PlayerView, hands them to VideoPlayerManager.setupPlayer, and wraps them in an InAppPIPView
 * placed by the given coordinates or at the bottom-end corner. It then adds that view and a
 * lifecycle observer to the activity. Fullscreen moves the same PlayerView into a black
 * full-window container with its own mute, close and exit buttons, and close or exit moves it
 * back; the shared muted flag keeps volume and icons matching across the switch. release() undoes
 * showPip, and failures at any step go to errorCallback as a ServiceException.
 */
package ads.carousel

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.PIPPlayerLifecycleObserver
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import ads.VideoAd
import ads.errors.ErrorCode
import ads.errors.ServiceException
import app.ads.render.AdCoordinates
import app.events2.VideoEventListener
import app.view.AdViewFactory
import app.view.toElementMap

/**
 * Holds one PIP at a time: the nullable fields refer to the latest showPip call, and a new call
 * replaces the previous view and player rather than adding a second.
 */
class PipAdController (
    scope: CoroutineScope,
    private val adTracker: VideoEventListener
) {
    /**
     * Created once per controller and reused by each showPip call, which passes it the new player
     * and PlayerView.
     */
    val playerTracker = VideoPlayerManager(scope, adTracker)

    /**
     * Mute state shared by the PIP and fullscreen controls. It starts true, so the first
     * fullscreen entry shows the mute icon and sets volume 0. showPip never resets it, so a later
     * PIP inherits the last state.
     */
    private var muted: Boolean = true
    /**
     * The current PIP's player; showPip releases the previous one before overwriting it, and only
     * release() sets it to null.
     */
    private var exoPlayer: ExoPlayer? = null
    private var pipView: InAppPIPView? = null
    /**
     * Assigned on every showPip before any fullscreen callback can run; the same PlayerView is
     * moved between the PIP view and the fullscreen container rather than recreated.
     */
    private lateinit var videoView: PlayerView
    private var fullscreenContainer: FrameLayout? = null
    /**
     * Assigned only when fullscreen opens; the mute click handler reads this field, so it always
     * refers to the button of the latest fullscreen container.
     */
    private lateinit var muteButton: ImageButton
    /**
     * Kept together with lifecycleActivity so the observer can later be removed from the same
     * lifecycle it was added to, even after showPip is called with another activity.
     */
    private var lifecycleObserver: PIPPlayerLifecycleObserver? = null
    private var lifecycleActivity: Activity? = null
    /**
     * The PIP view and lifecycle observer receive its value when showPip builds them, so it must
     * be set before showPip to reach them; reportError reads it at call time.
     */
    var errorCallback: ErrorCallback? = null
    /** Shows a single-video PIP overlay on the activity's decor view. */
    fun showPip(
        activity: Activity,
        ad: VideoAd,
        cliUbid: String,
        widthPx: Int,
        heightPx: Int,
        adCoordinates: AdCoordinates?,
        adLabelText: String?,
        adLabelAlignment: Int?,
        isDimension: Boolean,
        onAdClick: ((Map<String, Any?>) -> Unit)?,
        onViewLoad: ((Map<String, Any?>, String) -> Unit)?
    ) {
        // Tear down any previous PIP ExoPlayer
        exoPlayer?.let { prev ->
            try { prev.release() } catch (e: Exception) {
                reportError("Error releasing existing ExoPlayer: " + e.message, e)
            }
        }
        // A PIP already showing is taken off the activity here: the fields below are overwritten,
        // so release() could no longer reach its window or fullscreen container.
        pipView?.let { old -> (old.parent as? ViewGroup)?.removeView(old) }
        fullscreenContainer?.let { old -> (old.parent as? ViewGroup)?.removeView(old) }
        // Stored in the field at once, so release() can reach the new player even if a later step
        // throws.
        val player = ExoPlayer.Builder(activity.applicationContext).build().also { exoPlayer = it }

        // With isDimension false the size is in dp and is scaled by display density: 200 at
        // density 2.625 gives 525 px after toInt truncation. With isDimension true the value is
        // used as pixels unchanged.
        val width = if (isDimension) widthPx else TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthPx.toFloat(), activity.resources.displayMetrics
        ).toInt()
        val height = if (isDimension) heightPx else TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightPx.toFloat(), activity.resources.displayMetrics
        ).toInt()

        // Always wired; forwards to the caller's callback when one was given.
        val events: (Map<String, Any?>) -> Unit =
            { map -> onAdClick?.invoke(map) }

        val playerView = PlayerView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            useController = false
        }
        // No mute button or parent view is given to the tracker here; clicks reach the caller only
        // through events.
        playerTracker.setupPlayer(
            activity = activity,
            ad = ad,
            cliUbid = cliUbid,
            videoView = playerView,
            player = player,
            muteButton = null,
            parentView = null,
            events = events
        )
        videoView = playerView

        // The constructor takes height before width, unlike the layout params below.
        val pip = InAppPIPView(
            activity, cliUbid, adTracker, height, width, ad, player, adCoordinates, adLabelText, adLabelAlignment,
            onAdClick,
            errorCallback
        ).also { view ->
            view.layoutParams = FrameLayout.LayoutParams(width, height).also { params ->
                if (adCoordinates != null) {
                    // Coordinates are used only when both are non-zero: (120, 300) pins the view's
                    // top-left at x 120, y 300; (0, 300) or (120, 0) falls back to the bottom-end
                    // corner. With no coordinates no gravity is set, so FrameLayout places the
                    // view at top-start.
                    if (adCoordinates.x != 0 && adCoordinates.y != 0) {
                        params.gravity = Gravity.TOP or Gravity.START
                        view.x = adCoordinates.x.toFloat()
                        view.y = adCoordinates.y.toFloat()
                    } else {
                        params.gravity = Gravity.BOTTOM or Gravity.END
                    }
                }
                // Margins are raw pixels, not dp, and apply in every branch.
                params.setMargins(50, 50, 50, 50)
            }
            view.setVideoView(videoView)
            view.setOnCloseClick { release() }
            // The PIP's own mute button only flips the shared flag here; the fullscreen handlers
            // read it to choose icon and volume.
            view.setOnMuteToggleClick { muted = !muted }
            view.setOnFullscreenClick {
                // Runs on every fullscreen tap and builds a new container and three new buttons
                // each time.
                val container = FrameLayout(activity).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(Color.BLACK)
                }
                // Each fullscreen tap creates a new container and overwrites this field; the
                // earlier one (closed, so only hidden) is removed first, as release() removes only
                // the latest.
                fullscreenContainer?.let { old -> (old.parent as? ViewGroup)?.removeView(old) }
                fullscreenContainer = container

                // Move the existing PlayerView into the fullscreen container.
                (videoView.parent as? ViewGroup)?.removeView(videoView)
                // Fills the container, replacing the PIP size the view was created with.
                videoView.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                container.addView(videoView)
                // The PIP is hidden, not removed, so the close and exit buttons can show it again.
                pipView?.visibility = View.GONE

                val density = activity.resources.displayMetrics.density
                // 36 dp in pixels, used as the size of all three buttons.
                val marginPx = AdViewFactory.dpToPx(activity, 36)

                // Mute toggle at the bottom right, 40dp above the bottom edge.
                val fullscreenMuteDrawable = if (muted) "mute" else "unmute"
                val fullscreenMuteDrawableId = activity.resources.getIdentifier(
                    fullscreenMuteDrawable, "drawable", activity.packageName
                )
                muteButton = AdViewFactory.createIconButton(
                    context = activity,
                    iconRes = fullscreenMuteDrawableId,
                    size = marginPx,
                    gravity = Gravity.BOTTOM or Gravity.RIGHT,
                    topMargin = 0,
                    rightMargin = (10f * density).toInt(),
                    bottomMargin = (40f * density).toInt(),
                ) {
                    // Flips the shared flag before setting volume; if the player was already
                    // released, the error is reported and the icon update and event are skipped.
                    muted = !muted
                    val actionType = if (muted) VideoActionType.MUTE else VideoActionType.UNMUTE
                    try {
                        player.volume = if (muted) 0f else 1f
                    } catch (e: IllegalStateException) {
                        reportError("Cannot set volume on released player: ${e.message}", e)
                        return@createIconButton
                    }
                    muteButton.setImageResource(activity.resources.getIdentifier(
                        if (muted) "mute" else "unmute", "drawable", activity.packageName
                    ))
                    // Position goes out in whole seconds because the division is on longs before
                    // conversion: 12345 ms gives 12, then 12.0f.
                    adTracker.onVideoAction(ad.uclid, cliUbid, actionType, (player.currentPosition / 1000).toFloat())
                }

                // Close button at TopEnd; returns the video to the PIP view.
                val closeBtn = AdViewFactory.createIconButton(
                    context = activity,
                    iconRes = android.R.drawable.ic_menu_close_clear_cancel,
                    size = marginPx,
                    gravity = Gravity.TOP or Gravity.END,
                    topMargin = (30f * density).toInt(),
                    rightMargin = (10f * density).toInt(),
                    bottomMargin = 0,
                ) {
                    // The close button returns the video to the PIP view. The player's volume
                    // already follows muted, so only the PIP's mute state and icon are brought in
                    // line with it.
                    fullscreenContainer?.removeView(videoView)
                    // Close and exit do the same move back; exit additionally sets the PIP
                    // player's volume.
                    pipView?.setVideoView(videoView)
                    pipView?.let { pipTarget ->
                        pipTarget.isMuted = muted
                        pipTarget.muteButton.setImageResource(pipTarget.context.resources.getIdentifier(
                            if (muted) "mute" else "unmute", "drawable", pipTarget.context.packageName
                        ))
                    }
                    // The container is hidden rather than removed; it stays on the decor view
                    // until the next fullscreen tap or release().
                    fullscreenContainer?.visibility = View.GONE
                    pipView?.visibility = View.VISIBLE
                }

                // Exit_fullscreen icon at TopEnd, left of the close button
                val exitFsDrawable = activity.resources.getIdentifier(
                    "exit_fullscreen", "drawable", activity.packageName
                )
                val exitFsBtn = AdViewFactory.createIconButton(
                    context = activity,
                    iconRes = exitFsDrawable,
                    size = marginPx,
                    gravity = Gravity.TOP or Gravity.END,
                    topMargin = (30f * density).toInt(),
                    rightMargin = (50f * density).toInt(),
                    bottomMargin = 0,
                ) {
                    fullscreenContainer?.removeView(videoView)
                    pipView?.setVideoView(videoView)
                    // Sync the PIP view's mute icon and volume with the current mute state
                    pipView?.let { pipTarget ->
                        val isMuted = muted
                        // Only when the PIP view still holds a player; otherwise the video returns
                        // without syncing icon or volume.
                        if (pipTarget.player != null) {
                            val pipContext = pipTarget.context
                            pipTarget.isMuted = isMuted
                            pipTarget.muteButton.setImageResource(pipContext.resources.getIdentifier(
                                if (isMuted) "mute" else "unmute", "drawable", pipContext.packageName
                            ))
                            try {
                                pipTarget.player!!.volume = if (isMuted) 0f else 1f
                            } catch (e: IllegalStateException) {
                                // The PIP view holds the same error callback as this controller.
                                reportError("Cannot update mute state on released player: ${e.message}", e)
                            }
                        }
                    }
                    fullscreenContainer?.visibility = View.GONE
                    pipView?.visibility = View.VISIBLE
                }

                // Sync mute icon and volume with the current mute state
                val isMuted = muted
                // Applies the current flag on entry, so the fullscreen icon and volume match
                // whatever the PIP last toggled.
                muteButton.setImageResource(muteButton.context.resources.getIdentifier(
                    if (isMuted) "mute" else "unmute", "drawable", muteButton.context.packageName
                ))
                try {
                    player.volume = if (isMuted) 0f else 1f
                } catch (e: IllegalStateException) {
                    reportError("Cannot update mute state on released player: ${e.message}", e)
                }

                // Added after the video, in this order, so the buttons draw above the PlayerView.
                container.addView(closeBtn)
                container.addView(muteButton)
                container.addView(exitFsBtn)
                (activity.window.decorView as ViewGroup).addView(container)
            }
            view.setBackgroundColor(Color.BLACK)
        }
        // Stored before the observer block and addView, since the close callback's release() reads
        // this field.
        pipView = pip

        // Register a lifecycle observer for the PIP player on the activity
        if (activity is LifecycleOwner) {
            // Remove any stale observer from the previous activity
            lifecycleObserver?.let { old -> lifecycleActivity?.let { oldAct ->
                if (oldAct is LifecycleOwner) {
                    // The old observer was built with the player released at the top of showPip;
                    // removing it keeps at most one observer registered by this controller.
                    oldAct.lifecycle.removeObserver(old)
                }
            } }

            // Read right after creation while this method still holds activity, so both get()
            // calls return it.
            val wrActivity = WeakReference(activity)
            val observer = PIPPlayerLifecycleObserver(player, errorCallback)
            wrActivity.get()?.let { a -> if (a is LifecycleOwner) a.lifecycle.addObserver(observer) }
            val r = wrActivity.get()
            if (r != null) {
                // Recorded as a pair so release() removes the observer from this activity. If the
                // activity is not a LifecycleOwner, the previous pair is left unchanged.
                lifecycleObserver = observer
                lifecycleActivity = activity
            }
        }

        (activity.window.decorView as ViewGroup).addView(pip)

        // Called last, once the PIP is on the window; the second argument comes from the ad, not
        // from the cliUbid parameter.
        onViewLoad?.invoke(ad.toElementMap(), ad.cliUbid.toString())
    }

    /** Releases the PIP player and removes the PIP and fullscreen views. */
    fun release() {
        try {
            // De-register the lifecycle observer before releasing the player.
            lifecycleObserver?.errorCallback = null
            lifecycleActivity?.let { a -> lifecycleObserver?.let { obs -> if (a is LifecycleOwner) {
                try {
                    a.lifecycle.removeObserver(obs)
                } catch (e: Exception) {
                    reportError("Error removing lifecycle observer: ${e.message}", e)
                }
            } } }
            // Nulled even if removal failed, so a second release() skips this step.
            lifecycleObserver = null
            lifecycleActivity = null

            // Stops playback and detaches every surface before release; all five calls share one
            // try, so a failure skips the rest and is only reported.
            exoPlayer?.apply {
                try {
                    stop()
                    clearVideoSurface()
                    setVideoSurfaceView(null)
                    setVideoTextureView(null)
                    release()
                } catch (e: Exception) {
                    reportError("Error releasing ExoPlayer: ${e.message}", e)
                }
            }
            // Nulled whether or not release succeeded; with the nulls below, a second release()
            // finds nothing to do.
            exoPlayer = null
            pipView?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                // The view is detached from the window before its own release.
                view.release()
            }
            fullscreenContainer?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }
            pipView = null
            fullscreenContainer = null
        } catch (e: Exception) {
            // An exception outside the inner try blocks ends cleanup at that step and is only
            // reported; fields not yet reached keep their values.
            reportError("Error during cleanup: ${e.message}", e)
        }
    }

    /**
     * Every failure is wrapped with ErrorCode.UNKNOWN; with no errorCallback set, the error goes
     * nowhere.
     */
    private fun reportError(message: String, cause: Exception) {
        val err = ServiceException(ErrorCode.UNKNOWN.code, message, cause)
        errorCallback?.onError(err.errorCode, err.errorMessage, err)
    }

}
