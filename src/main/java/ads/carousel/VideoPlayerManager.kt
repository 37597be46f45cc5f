/*
 * Builds video ad cells, each an ExoPlayer in a PlayerView inside a FrameLayout with a mute
 * button, and manages their playback and teardown. A layout method creates the player, records it
 * as active and muted, then launchPlayerSetup loads the media on IO and binds view and player on
 * Main, where launchPlaybackJob polls the position every 500 ms to report progress and
 * START/COMPLETE. Scroll, pre-draw, attach and player listeners are kept in maps keyed by view or
 * player so that releasePlayerView, releasePlayer, releaseAllPlayers and forceCleanup can remove
 * them again. Per-player mute and visibility state sits under muteLock, and the view maps sit
 * under viewLock. The released flag lets safeRelease tear everything down once, and each new
 * player clears that flag.
 */
package ads.carousel

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.events2.VideoEventListener
import app.state.PlayerProgressState
import app.view.AdViewFactory
import app.view.isHalfVisible
import app.view.toElementMap
import ads.VideoAd
import ads.errors.ErrorCode
import ads.errors.ServiceException
import ads.nativeview.DimensionUtils
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * coroutineScope runs the setup, load and poll jobs. adTracker receives the progress, click and
 * video-action events that the jobs and listeners report.
 */
class VideoPlayerManager(
    private val coroutineScope: CoroutineScope,
    internal val adTracker: VideoEventListener
) {
    /**
     * Holds each view and the player bound to it once setup reaches the main thread.
     * playExclusively and releasePlayerView read it, and releasePlayerResources searches it by
     * value to find a player's view.
     */
    internal val playerViews = ConcurrentHashMap<PlayerView, ExoPlayer>()
    /**
     * Set to true when each player is created. toggleMute flips it. A missing entry is read as
     * unmuted by the scroll listener, setup and toggleMute.
     */
    internal val mutedStates = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * The scroll listener sets this to true when it handles the view becoming visible and to false
     * when it handles the view leaving the screen. Because of this, each transition is acted on
     * once rather than on every scroll event.
     */
    internal val visibilityPaused = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * True when the scroll listener paused the player, or found it waiting to play while visible.
     * The next visible transition then calls play() and resets it to false.
     */
    private val pausedByUs = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Holds the setup or load job per view, so that releasing the view can cancel work that has
     * not yet bound the player.
     */
    private val viewJobs = ConcurrentHashMap<PlayerView, Job>()
    /** Players whose setup has not yet mapped them to their view, so releasing the view still finds them. */
    private val pendingPlayers = ConcurrentHashMap<PlayerView, ExoPlayer>()
    /**
     * reportError forwards every error to this callback. While it is null, reported errors are
     * dropped.
     */
    var errorCallback: ErrorCallback? = null
    /**
     * Reading this before createSizedPlayerLayout has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mButton: ImageButton

    /**
     * Holds the lifecycle observer registered by createSimpleLayout per player. On release, its
     * errorCallback is nulled so the observer no longer holds the manager's callback.
     */
    internal val lifecycleObservers = ConcurrentHashMap<ExoPlayer, VideoPlayerLifecycleObserver>()

    // Use a ConcurrentHashMap for thread-safe helper sets/maps.
    internal val activePlayers = Collections.newSetFromMap(ConcurrentHashMap<ExoPlayer, Boolean>())

    /**
     * Each listener map keeps the exact instance that was registered, because ViewTreeObserver and
     * Player remove listeners by identity.
     */
    private val scrollListeners = ConcurrentHashMap<PlayerView, ViewTreeObserver.OnScrollChangedListener>()
    internal val preDrawListeners = ConcurrentHashMap<PlayerView, ViewTreeObserver.OnPreDrawListener>()
    private val attachListeners = ConcurrentHashMap<PlayerView, View.OnAttachStateChangeListener>()
    internal val playerListeners = ConcurrentHashMap<ExoPlayer, Player.Listener>()

    /**
     * Set by safeRelease through compareAndSet and cleared by every setup or layout call. While
     * set, releasePlayerView returns at once.
     */
    private val released = AtomicBoolean(false)

    /**
     * Holds at most one progress poll job per player. It is written and removed under its own
     * monitor.
     */
    internal val playerJobs = ConcurrentHashMap<ExoPlayer, Job>()
    /**
     * Holds the START/COMPLETE flags per player. It is created on the first launchPlaybackJob and
     * kept across relaunches, so a second poll does not fire either event again.
     */
    internal val exclusiveStates = ConcurrentHashMap<ExoPlayer, PlayerProgressState>()
    /**
     * Holds the impression callback stored by createPlayerLayout. It is removed with the player's
     * other state on release.
     */
    private val playerCallbacks = ConcurrentHashMap<ExoPlayer, (Map<String, Any?>, String) -> Unit>()

    /**
     * muteLock guards the mute and visibility maps and is held by the scroll listener and
     * toggleMute. viewLock guards view teardown and exclusive play. Where both are needed,
     * viewLock is taken first and then muteLock.
     */
    private val muteLock = Any()
    internal val viewLock = Any()

    companion object {
        // Cached icon resource ids.
        @JvmField
        var muteIconRes: Int? = null
        @JvmField
        var unmuteIconRes: Int? = null

        // Returns the cached id or, on the first call, caches the platform's silent-mode drawable.
        // Setting muteIconRes beforehand replaces the icon for every later button.
        private fun getMuteIcon(context: Context): Int =
            muteIconRes ?: android.R.drawable.ic_lock_silent_mode.also { muteIconRes = it }

        // Same caching as getMuteIcon, using the platform's silent-mode-off drawable.
        private fun getUnmuteIcon(context: Context): Int =
            unmuteIconRes ?: android.R.drawable.ic_lock_silent_mode_off.also { unmuteIconRes = it }
    }

    /**
     * Starts the progress poll for a player whose media is already set. It runs on Main, the
     * thread where setup touches the player. The progress state is created only if absent, so a
     * relaunch keeps the flags that were already fired.
     */
    internal fun launchPlaybackJob(videoAd: VideoAd, cliUbid: String, player: ExoPlayer) {
        if (!exclusiveStates.containsKey(player)) {
            exclusiveStates[player] = PlayerProgressState()
        }

        val job = coroutineScope.launch(Dispatchers.Main) {
            // If a release removed the state before the coroutine started, the job ends without
            // polling.
            val progressState = exclusiveStates[player] ?: return@launch
            // Poll the player position and report progress while it is active
            while (isActive && activePlayers.contains(player)) {
                val currentTime = player.currentPosition
                val duration = player.duration

                // ExoPlayer reports a negative duration (C.TIME_UNSET) until the media length is
                // known, so nothing is reported before then.
                if (duration > 0) {
                    // Reported on every tick in whole seconds. For example, 12,750 ms of 15,000 ms
                    // becomes 12.0 of 15.0.
                    reportPlaybackTime(videoAd.uclid, cliUbid, currentTime, duration)

                    // START fires on the first poll that sees a position above zero, not on
                    // prepare. The playerStartFired flag in the shared progress state keeps it to one
                    // event per player.
                    if (!progressState.playerStartFired && currentTime > 0) {
                        progressState.playerStartFired = true
                        adTracker.onVideoAction(
                            videoAd.uclid,
                            cliUbid,
                            VideoActionType.START,
                            (currentTime / 1000).toFloat()
                        )
                    }

                    // COMPLETE fires once the position is within 500 ms of the end. For a 15,000
                    // ms ad, this is the first tick at or past 14,500 ms.
                    if (!progressState.completeFired && currentTime >= duration - 500) {
                        progressState.completeFired = true
                        adTracker.onVideoAction(
                            videoAd.uclid,
                            cliUbid,
                            VideoActionType.COMPLETE,
                            (currentTime / 1000).toFloat()
                        )
                    }
                }

                // The delay is also a cancellation point, so a cancelled job exits here even while
                // the player is still active.
                delay(500)
            }
        }

        // Jobs are written and removed under the playerJobs monitor, and releasePlayerResources
        // removes the job and its progress state together in the same block. A poll already
        // running for this player (setup, then the view turning visible) is cancelled, so
        // progress is reported once per tick.
        synchronized(playerJobs) {
            // put returns the previous job, which is cancelled. Because of this, only the newest
            // poll keeps running.
            playerJobs.put(player, job)?.cancel()
        }
    }

    /**
     * Converts to seconds by integer division before converting to float, so fractions are
     * dropped. For example, 1,999 ms becomes 1.0 and 500 ms becomes 0.0.
     */
    internal fun reportPlaybackTime(adId: String, cliUbid: String, currentMs: Long, durationMs: Long) {
        val current = (currentMs / 1000).toFloat()
        val total = (durationMs / 1000).toFloat()
        adTracker.onProgress(adId, cliUbid, current, total)
    }

    /**
     * Drops a player's bookkeeping, its listener, its poll job and, when it is mapped, its view's
     * listeners and click handler. It does not stop or release the ExoPlayer itself. releasePlayer
     * calls it in a finally block, and the scroll listener calls it when a player turns out to be
     * released.
     */
    fun releasePlayerResources(player: ExoPlayer) {
        try {
            mutedStates.remove(player)
            visibilityPaused.remove(player)
            pausedByUs.remove(player)
            lifecycleObservers.remove(player)?.let {
                it.errorCallback = null
            }
            playerCallbacks.remove(player)

            synchronized(playerJobs) {
                playerJobs.remove(player)?.cancel()
                exclusiveStates.remove(player)
            }

            removePlayerListener(player)

            // The view is found by a linear scan over values. A player still in pendingPlayers has
            // no entry here, so its view's listeners are left for releasePlayerView.
            val playerView = playerViews.entries.find { it.value == player }?.key
            if (playerView != null) {
                playerViews.remove(playerView)
                viewJobs.remove(playerView)?.cancel()
                detachScrollListener(playerView)
                removePreDrawListener(playerView)
                removeAttachListener(playerView)
                try {
                    playerView.setOnClickListener(null)
                } catch (e: Exception) {
                    reportError("Error clearing OnClickListener: ${e.message}", ErrorCode.UNKNOWN, e)
                }
            }

        } catch (e: Exception) {
            reportError("Error during player state cleanup: ${e.message}", ErrorCode.UNKNOWN, e)
        }

        // This sits outside the try, so the poll loop stops even when an earlier cleanup step
        // threw.
        activePlayers.remove(player)
    }

    /**
     * Stops and releases the ExoPlayer, then removes all of its bookkeeping in the finally block,
     * even if a player call threw (for example, on an already released player).
     */
    fun releasePlayer(player: ExoPlayer) {
        try {
            try {
                // playWhenReady is cleared before stop, so the player does not resume by itself
                // before release.
                player.playWhenReady = false
                player.stop()
                player.clearVideoSurface()

                // The mute and visibility entries are removed under the same lock the scroll
                // listener holds, so a listener run never sees them half removed.
                // releasePlayerResources removes them again later, and removing a missing key does
                // nothing.
                synchronized(muteLock) {
                    mutedStates.remove(player)
                    visibilityPaused.remove(player)
                    pausedByUs.remove(player)
                }
                lifecycleObservers.remove(player)?.let {
                    it.errorCallback = null
                }

                player.release()
            } catch (e: Exception) {
                reportError("Error releasing ExoPlayer: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        } finally {
            releasePlayerResources(player)
        }
    }

    /**
     * Detaches any previous listener first, so that calling this again for the same view (from
     * bindViewListeners or setupPlayer) leaves one listener per view. The listener runs on every
     * scroll of the view tree and does its work under muteLock.
     */
    fun attachScrollListener(playerView: PlayerView, player: ExoPlayer) {
        detachScrollListener(playerView)
        val listener = ViewTreeObserver.OnScrollChangedListener {
            synchronized(muteLock) {
                // isHalfVisible is combined with a check against the whole screen height. For
                // example, with a screen height of 2,400 px, a view with top at 2,350 and height
                // 300 gives a bottom of 2,650, which counts as on screen because its top is above
                // 2,400.
                val halfVisible = playerView.isHalfVisible()

                val location = IntArray(2)
                playerView.getLocationOnScreen(location)
                val screenHeight = Resources.getSystem().displayMetrics.heightPixels
                val viewTop = location[1]
                val viewBottom = viewTop + playerView.height
                val onScreen = viewTop < screenHeight && viewBottom > 0

                val finalVisible = halfVisible && onScreen
                val alreadyPausedByVisibility = visibilityPaused[player] ?: false
                val pausedByVisibilityLogic = pausedByUs[player] ?: false

                // Handles the transition to visible, once until the view leaves again.
                if (finalVisible && !alreadyPausedByVisibility) {
                    visibilityPaused[player] = true

                    // Playback resumes only if this listener paused the player earlier. The saved
                    // mute choice is reapplied before play so a resumed ad keeps its volume. Once
                    // resumed the player is no longer ours to resume: a later pause by someone
                    // else (exclusive play of another view) must hold.
                    if (pausedByVisibilityLogic) {
                        val isMuted = mutedStates[player] ?: false
                        val volume = if (isMuted) 0f else 1f
                        try {
                            player.volume = volume
                            player.play()
                            pausedByUs[player] = false
                        } catch (e: IllegalStateException) {
                            reportError(
                                "Cannot control released player on visible: ${e.message}",
                                ErrorCode.UNKNOWN,
                                e
                            )
                            // releasePlayerResources also detaches this listener through the
                            // player's mapped view, so later scrolls do not touch the player.
                            releasePlayerResources(player)
                        }
                    } else if (player.playWhenReady && !player.isPlaying) {
                        val isMuted = mutedStates[player] ?: false
                        val volume = if (isMuted) 0f else 1f
                        try {
                            player.volume = volume
                            pausedByUs[player] = true
                        } catch (e: IllegalStateException) {
                            reportError(
                                "Cannot set volume on released player: ${e.message}",
                                ErrorCode.UNKNOWN,
                                e
                            )
                            // Only the per-player state is dropped here. The listener itself stays
                            // registered on the view.
                            mutedStates.remove(player)
                            visibilityPaused.remove(player)
                            pausedByUs.remove(player)
                            lifecycleObservers.remove(player)?.let { it.errorCallback = null }
                        }
                    }
                } else if (!finalVisible && alreadyPausedByVisibility) {
                    visibilityPaused[player] = false
                    if (player.isPlaying) {
                        try {
                            player.pause()
                            pausedByUs[player] = true
                        } catch (e: IllegalStateException) {
                            reportError(
                                "Cannot pause released player: ${e.message}",
                                ErrorCode.UNKNOWN,
                                e
                            )
                            mutedStates.remove(player)
                            visibilityPaused.remove(player)
                            pausedByUs.remove(player)
                            lifecycleObservers.remove(player)?.let { it.errorCallback = null }
                        }
                    }
                }
            }
        }
        playerView.viewTreeObserver.addOnScrollChangedListener(listener)
        // Stored so that detachScrollListener can remove this exact instance later.
        scrollListeners[playerView] = listener
    }

    /**
     * The map entry is removed first, so a second call for the same view finds nothing and does
     * nothing.
     */
    fun detachScrollListener(playerView: PlayerView) {
        val old = scrollListeners.remove(playerView)
        if (old != null) {
            try {
                playerView.viewTreeObserver.removeOnScrollChangedListener(old)
            } catch (e: Exception) {
                reportError("Error removing scroll listener: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * Same pattern as detachScrollListener: removes the stored instance once and reports a failure
     * instead of throwing it.
     */
    fun removePlayerListener(player: ExoPlayer) {
        val old = playerListeners.remove(player)
        if (old != null) {
            try {
                player.removeListener(old)
            } catch (e: Exception) {
                reportError("Error removing player listener: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * Removes the stored impression pre-draw listener from the view's current tree observer. A
     * later call does nothing.
     */
    fun removePreDrawListener(playerView: PlayerView) {
        val old = preDrawListeners.remove(playerView)
        if (old != null) {
            try {
                playerView.viewTreeObserver.removeOnPreDrawListener(old)
            } catch (e: Exception) {
                reportError("Error removing predraw listener: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * Removes the stored attach-state listener once and reports a failure instead of throwing it.
     */
    fun removeAttachListener(playerView: PlayerView) {
        val old = attachListeners.remove(playerView)
        if (old != null) {
            try {
                playerView.removeOnAttachStateChangeListener(old)
            } catch (e: Exception) {
                reportError("Error removing attach listener: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * Records the player as pending at once, so that releasing the view before the Main block runs
     * still finds and releases it. The media item is built on IO. On Main, the view is bound and
     * mapped, the media is set, the volume follows the mute state, the ready listener is added,
     * the player is prepared and the poll starts.
     */
    fun launchPlayerSetup(
        context: Context,
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        player: ExoPlayer,
        muteButton: ImageButton
    ) {
        pendingPlayers[playerView] = player
        val setupJob = coroutineScope.launch(Dispatchers.IO) {
            val mediaItem = MediaItem.fromUri(videoAd.videoUrl)
            withContext(Dispatchers.Main) {
                // The move from pending to mapped happens inside one Main block, so a release
                // running on the main thread sees the player in one of the two maps.
                pendingPlayers.remove(playerView)
                playerView.player = player
                playerViews[playerView] = player
                player.setMediaItem(mediaItem)
                // Layouts created here start muted, so the volume starts at 0f until toggleMute
                // changes it.
                player.volume = if (mutedStates[player] == true) 0f else 1f

                // Show the mute button once the player is ready
                val listener = object : Player.Listener {
                    // Runs on every transition to STATE_READY, including the one after
                    // rebuffering.
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_READY) {
                            muteButton.visibility = View.VISIBLE
                        }
                    }
                }
                player.addListener(listener)
                playerListeners[player] = listener

                // Prepares without starting playback, since ExoPlayer's playWhenReady defaults to
                // false. Starting is left to callers such as playExclusively.
                player.prepare()
                launchPlaybackJob(videoAd, cliUbid, player)
            }
        }
        // Stored so that releasePlayerView and releaseAllPlayers can cancel setup that has not
        // reached the main thread.
        viewJobs[playerView] = setupJob
    }

    /**
     * Sets up a player that the caller built and placed itself (the PIP window): loads the ad's
     * video into it through [VideoLoadCoroutine] (listener, view mapping, lifecycle observer), and
     * binds the same scroll and half-visible impression/playback listeners as [createPlayerLayout].
     * Taps and drags belong to the window around the view (InAppPIPView reports the click with the
     * same callback), so the player view gets no click listener and [events] is not called here.
     */
    fun setupPlayer(
        activity: Activity,
        ad: VideoAd,
        cliUbid: String,
        videoView: PlayerView,
        player: ExoPlayer,
        muteButton: ImageButton? = null,
        parentView: View? = null,
        events: ((Map<String, Any?>) -> Unit)?
    ) {
        // Sets the same starting state as the layout methods: active, muted, and not paused by the
        // scroll listener. It also clears the released flag.
        activePlayers.add(player)
        released.set(false)
        synchronized(muteLock) {
            mutedStates[player] = true
            visibilityPaused[player] = false
            pausedByUs[player] = false
        }
        // Stored under the view, so that releasing the view cancels the load and skips the
        // listener attachment that follows it.
        viewJobs[videoView] = coroutineScope.launch {
            VideoLoadCoroutine(ad, this@VideoPlayerManager, player, cliUbid, muteButton, videoView, activity).loadVideo()
            // Attached only once the load has mapped the view to its player and left it paused,
            // so the half-visible listener is what starts playback.
            withContext(Dispatchers.Main) {
                attachScrollListener(videoView, player)
                val preDraw = ImpressionPreDrawListener(videoView, null, ad, this@VideoPlayerManager, cliUbid)
                videoView.viewTreeObserver.addOnPreDrawListener(preDraw)
                preDrawListeners[videoView] = preDraw
            }
        }
    }

    /**
     * A tap first reports onAction to the tracker and then passes the ad's element map to onClick,
     * if one was given. The scroll listener and the impression pre-draw listener are registered as
     * well. The pre-draw listener is stored so that removePreDrawListener can take it off.
     */
    fun bindViewListeners(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        onClick: ((Map<String, Any?>) -> Unit)?,
        onImpression: ((Map<String, Any?>, String) -> Unit)?,
        player: ExoPlayer
    ) {
        playerView.setOnClickListener {
            adTracker.onAction(videoAd.uclid, cliUbid)
            onClick?.invoke(videoAd.toElementMap())
        }

        attachScrollListener(playerView, player)

        val preDraw = ImpressionPreDrawListener(playerView, onImpression, videoAd, this, cliUbid)
        playerView.viewTreeObserver.addOnPreDrawListener(preDraw)
        preDrawListeners[playerView] = preDraw
    }

    // Toggle mute state for a player and update UI and tracker
    fun toggleMute(muteBtn: ImageButton, videoAd: VideoAd, cliUbid: String, player: ExoPlayer) {
        // Runs under muteLock, so the scroll listener's volume writes cannot interleave with it. A
        // missing state counts as unmuted. For example, muted true becomes false, the volume is
        // set to 1f, and UNMUTE is reported at 7,400 ms as 7.0.
        synchronized(muteLock) {
            val currentlyMuted = mutedStates[player] ?: false
            val newMuted = !currentlyMuted
            mutedStates[player] = newMuted

            val action = if (newMuted) VideoActionType.MUTE else VideoActionType.UNMUTE
            val volume = if (newMuted) 0f else 1f
            player.volume = volume

            // The icon shows the new state: the mute icon while muted and the unmute icon while
            // sound plays.
            muteBtn.setImageResource(if (newMuted) getMuteIcon(muteBtn.context) else getUnmuteIcon(muteBtn.context))

            val currentTime = player.currentPosition
            adTracker.onVideoAction(videoAd.uclid, cliUbid, action, (currentTime / 1000).toFloat())
        }
    }

    /**
     * Serves as the fallback teardown after releaseAllPlayers fails. It releases each active
     * player from a copy of the set, removes the remaining listeners through their helpers, and
     * then clears every map. The catch block repeats only the map clearing, so that stale entries
     * do not survive a failure in a view or player call.
     */
    fun forceCleanup() {
        try {
            activePlayers.toList().forEach { player ->
                releasePlayer(player)
            }
            synchronized(viewLock) {
                viewJobs.clear()
                playerViews.clear()
                pendingPlayers.clear()
                // ConcurrentHashMap key iteration is weakly consistent, so the helpers can remove
                // entries while the loop runs without throwing.
                scrollListeners.keys.forEach { detachScrollListener(it) }
                scrollListeners.clear()
                preDrawListeners.keys.forEach { removePreDrawListener(it) }
                preDrawListeners.clear()
                attachListeners.keys.forEach { removeAttachListener(it) }
                attachListeners.clear()
                playerListeners.keys.forEach { removePlayerListener(it) }
                playerListeners.clear()
            }
            synchronized(muteLock) {
                mutedStates.clear()
                visibilityPaused.clear()
                pausedByUs.clear()
                lifecycleObservers.values.forEach { it.errorCallback = null }
                lifecycleObservers.clear()

                // Poll jobs are cancelled before the map is cleared, so none keeps polling a
                // released player.
                playerJobs.values.forEach { it.cancel() }
                playerJobs.clear()
                exclusiveStates.clear()
                playerCallbacks.clear()
            }
            activePlayers.clear()
            errorCallback = null
        } catch (e: Exception) {
            reportError("Error during guaranteed cleanup: ${e.message}", ErrorCode.UNKNOWN, e)
            try {
                activePlayers.clear()
                playerViews.clear()
                pendingPlayers.clear()
                viewJobs.clear()
                scrollListeners.clear()
                preDrawListeners.clear()
                attachListeners.clear()
                playerListeners.clear()
                mutedStates.clear()
                visibilityPaused.clear()
                pausedByUs.clear()
                lifecycleObservers.clear()
                playerJobs.values.forEach { it.cancel() }
                playerJobs.clear()
                exclusiveStates.clear()
                playerCallbacks.clear()
                errorCallback = null
            } catch (finalException: Exception) {
                reportError("Error during force cleanup: ${finalException.message}", ErrorCode.UNKNOWN, finalException)
            }
        }
    }

    /**
     * Tears everything down in order. It cancels setup jobs first, so no view is bound during
     * teardown. It then unbinds players from views, releases each active player (which also
     * removes its listeners and bookkeeping), clears the remaining views' click handlers, and
     * finally empties every map.
     */
    fun releaseAllPlayers() {
        try {
            try {
                viewJobs.values.forEach { it.cancel() }
                viewJobs.clear()
            } catch (e: Exception) {
                viewJobs.clear()
            }

            try {
                // The inner catch skips a single view whose handler thread is dead. The outer
                // catch covers a failure of the iteration itself.
                playerViews.keys.forEach { playerView ->
                    try {
                        playerView.player = null
                    } catch (e: IllegalStateException) {
                        reportError(
                            "Handler thread is dead, skipping playerView.player = null: ${e.message}",
                            ErrorCode.UNKNOWN,
                            e
                        )
                    } catch (e: Exception) {
                        reportError(
                            "Error setting playerView.player = null: ${e.message}",
                            ErrorCode.UNKNOWN,
                            e
                        )
                    }
                }
            } catch (e: IllegalStateException) {
                reportError(
                    "Handler thread is dead, skipping all playerView operations: ${e.message}",
                    ErrorCode.UNKNOWN,
                    e
                )
            } catch (e: Exception) {
                reportError("Error iterating playerMap: ${e.message}", ErrorCode.UNKNOWN, e)
            }

            // Iterates over a copy, because releasePlayer removes each player from activePlayers.
            activePlayers.toList().forEach { player ->
                releasePlayer(player)
            }

            // Iterates over a snapshot of the views still mapped after the players were released.
            playerViews.toMap().forEach { (view, _) ->
                try {
                    view.setOnClickListener(null)
                    view.player = null
                } catch (e: Exception) {
                    reportError(
                        "Error releasing individual player: ${e.message}",
                        ErrorCode.UNKNOWN,
                        e
                    )
                }
            }

            playerViews.clear()
            pendingPlayers.clear()
            scrollListeners.clear()
            preDrawListeners.clear()
            attachListeners.clear()
            playerListeners.clear()
            synchronized(muteLock) {
                mutedStates.clear()
                visibilityPaused.clear()
                pausedByUs.clear()
            }
            lifecycleObservers.values.forEach { it.errorCallback = null }
            lifecycleObservers.clear()
            activePlayers.clear()

            // Any poll job still present is cancelled, not just dropped, so it stops reporting.
            playerJobs.values.forEach { it.cancel() }
            playerJobs.clear()
            exclusiveStates.clear()
            playerCallbacks.clear()

        } catch (e: Exception) {
            reportError("Error in releaseAllPlayers: ${e.message}", ErrorCode.UNKNOWN, e)
        }
    }

    /**
     * When isPx is true, width and height are used as pixels; otherwise DimensionUtils converts
     * them from dp. The method builds a new player and view, sets up a mute button that stays
     * hidden until the player is ready, starts the setup, and binds click, scroll and impression
     * listeners before returning the container.
     */
    fun createPlayerLayout(
        context: Context,
        videoAd: VideoAd,
        isPx: Boolean,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
        onClick: ((Map<String, Any?>) -> Unit)?,
        onImpression: ((Map<String, Any?>, String) -> Unit)?
    ): FrameLayout {
        val width = if (!isPx) DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, widthDp.toFloat())
            .toInt() else widthDp
        val height = if (!isPx) DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, heightDp.toFloat())
            .toInt() else heightDp

        val effectiveOnImpression: ((Map<String, Any?>, String) -> Unit)? = onImpression

        val player = ExoPlayer.Builder(context).build()
        val playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            useController = false
        }

        // The player is registered before setup, so the poll loop's activePlayers check passes
        // once it starts.
        activePlayers.add(player)
        released.set(false)
        synchronized(muteLock) {
            mutedStates[player] = true
            visibilityPaused[player] = false
            pausedByUs[player] = false
        }

        //add mute button
        val muteBtn = ImageButton(context).apply {

            val iconResId = if (mutedStates[player] == true) {
                getMuteIcon(context)
            } else {
                getUnmuteIcon(context)
            }

            setImageResource(iconResId)
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            // Setup stroke drawable
            val strokeDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.BLACK)

                setColor(Color.WHITE)
            }
            background = strokeDrawable

            val btnWidthPx = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, 24f).toInt()
            // TypedValue.applyDimension multiplies by the display density. For example, 24 dp at a
            // density of 2.0 gives 48 px.
            val btnHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f,
                context.resources.displayMetrics
            ).toInt()

            layoutParams = FrameLayout.LayoutParams(
                btnWidthPx,
                btnHeightPx,
                Gravity.BOTTOM or Gravity.END
            ).apply {
                bottomMargin = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, 50f).toInt()
                marginEnd = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, 16f).toInt()
                marginStart =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics)
                        .toInt()
            }
            // The button stays hidden until the player listener from launchPlayerSetup sees
            // STATE_READY.
            visibility = View.GONE

            setOnClickListener {
                toggleMute(this, videoAd, cliUbid, player)
            }
        }

        val container = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(width, height)
            addView(playerView, FrameLayout.LayoutParams(width, height).apply {
                gravity = Gravity.CENTER
            })

            //add mute button to the container
            val buttonSizePx = 90 // size in pixels
            // The layout params passed to addView replace the ones set on the button, so it is 90
            // px square with a 26 px bottom margin.
            addView(muteBtn, FrameLayout.LayoutParams(buttonSizePx, buttonSizePx).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin =
                    26  // margin from the bottom in pixels
            })

            muteBtn.setOnClickListener {
                toggleMute(muteBtn, videoAd, cliUbid, player)
            }
        }


        // Setup starts before the listeners are bound. The player is already in pendingPlayers, so
        // a release triggered by those listeners still finds it.
        launchPlayerSetup(context, videoAd, cliUbid, playerView, player, muteBtn)

        // The callback is kept per player and removed when the player is released.
        if (onImpression != null) {
            playerCallbacks[player] = onImpression
        }
        bindViewListeners(videoAd, cliUbid, playerView, onClick, effectiveOnImpression, player)

        return container
    }


    /**
     * Width goes through AdViewFactory.dpToPx and height through DimensionUtils. The cell gets a
     * detach listener, a mute button built by AdViewFactory, the shared setup, the scroll listener
     * and an ImpressionStartListener that is told whether the impression was already tracked.
     */
    fun createSizedPlayerLayout(
        context: Context,
        videoAd: VideoAd,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
        impressionTracked: Boolean
    )
            : FrameLayout {
        val width = AdViewFactory.dpToPx(context, widthDp)
        val height = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, heightDp.toFloat()).toInt()

        val player = ExoPlayer.Builder(context).build()
        val playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            useController = false
        }

        activePlayers.add(player)
        released.set(false)
        synchronized(muteLock) {
            mutedStates[player] = true
            visibilityPaused[player] = false
            pausedByUs[player] = false
        }

        // Registered and stored, so removeAttachListener can take it off the view during release.
        val playerDetachListener = PlayerDetachListener(this, playerView)
        playerView.addOnAttachStateChangeListener(playerDetachListener)
        attachListeners[playerView] = playerDetachListener

        val muteButtonSizePx = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, 36f).toInt()
        val iconResId = if (mutedStates[player] == true) {
            getMuteIcon(context)

        } else {
            getUnmuteIcon(context)
        }
        val bottomMarginPx = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, 40f).toInt()
        val rightMarginPx = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, 10f).toInt()

        // A lateinit local captures the PlayButtonSetup built inside the argument list, so its
        // button can be set once createIconButton has returned it.
        lateinit var muteAction: PlayButtonSetup
        mButton = AdViewFactory.createIconButton(
            context = context,
            iconRes = iconResId,
            size = muteButtonSizePx,
            gravity = Gravity.BOTTOM or Gravity.RIGHT,
            rightMargin = rightMarginPx,
            bottomMargin = bottomMarginPx,
            onClick = PlayButtonSetup(this, videoAd, cliUbid, player).also { muteAction = it }
        )
        // The action keeps this cell's own button; mButton is overwritten by the next cell.
        muteAction.button = mButton
        mButton.visibility = View.GONE


        val container = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(width, height)
            addView(playerView, FrameLayout.LayoutParams(width, height).apply {
                gravity = Gravity.CENTER
            })
            mButton?.let {
                val buttonSizePx = 90 // size in pixels
                addView(it, FrameLayout.LayoutParams(buttonSizePx, buttonSizePx).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    bottomMargin =
                        26  // margin from the bottom in pixels
                })
            }
        }

        // Setup starts before the scroll and impression listeners are attached. Because of this,
        // the player is in pendingPlayers or playerViews by the time either listener can fire.
        launchPlayerSetup(context, videoAd, cliUbid, playerView, player, mButton)
        attachScrollListener(playerView, player)
        val impressionListener = ImpressionStartListener(playerView, this, videoAd, cliUbid, impressionTracked)
        playerView.viewTreeObserver.addOnPreDrawListener(impressionListener)
        // Stored under the view, so removePreDrawListener removes this listener when the view is
        // released.
        preDrawListeners[playerView] = impressionListener

        return container
    }

    /**
     * Stops the player bound to the view before taking viewLock, so playback halts even if cleanup
     * later fails. It then cancels the view's job, removes its listeners, unmaps and unbinds the
     * player, and releases it. A null view returns at once.
     */
    fun releasePlayerView(playerView: PlayerView?) {
        // Once safeRelease has run, every view is already torn down, so any later call returns at
        // once, until a new player is created (which clears the flag).
        if (released.get()) return
        if (playerView == null) return
        try {
            playerView.player?.let { player ->
                player.playWhenReady = false
                player.stop()
                player.clearVideoSurface()
            }
        } catch (e: IllegalStateException) {
            // Handler thread is dead, skip side effects but finish cleanup below
        }
        synchronized(viewLock) {
            try {
                viewJobs.remove(playerView)?.cancel()
                detachScrollListener(playerView)
                removePreDrawListener(playerView)
                removeAttachListener(playerView)
                // The player is looked up through playerViews, or, when the view is released
                // before its setup reached the main thread, among the pending players. A view that
                // is in neither still has its listeners removed, but no player is released.
                val player = playerViews.remove(playerView) ?: pendingPlayers.remove(playerView)
                // The view is unbound before the player is released, so it no longer refers to a
                // released player.
                playerView.setPlayer(null)
                player?.let {
                    synchronized(muteLock) {
                        // Both locks are taken in viewLock-then-muteLock order. Code that holds
                        // both must keep this order.
                        releasePlayer(it)
                    }
                }
            } catch (e: Exception) {
                reportError("releasePlayer failed: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    /**
     * Pauses every other mapped player and then plays this view's player. If the view is not
     * mapped, only the pausing happens. pausedByUs is not touched, so the scroll listener does not
     * resume the players paused here.
     */
    fun playExclusively(playerView: PlayerView) {
        synchronized(viewLock) {
            playerViews.forEach { (pv, player) ->
                if (pv != playerView) {
                    try {
                        player.pause()
                    } catch (e: IllegalStateException) {
                        reportError(
                            "Cannot pause released player during exclusive play: ${e.message}",
                            ErrorCode.UNKNOWN,
                            e
                        )
                    }
                }
            }
            try {
                playerViews[playerView]?.play()
            } catch (e: IllegalStateException) {
                reportError(
                    "Cannot play released player during exclusive play: ${e.message}",
                    ErrorCode.UNKNOWN,
                    e
                )
            }
        }
    }

    /**
     * compareAndSet lets a single call run the teardown until a new player clears the flag. If
     * release throws, forceCleanup clears the state instead.
     */
    fun safeRelease() {
        if (released.compareAndSet(false, true)) {
            try {
                releaseAllPlayers()
            } catch (e: IllegalStateException) {
                reportError("Handler thread is dead, performing minimal cleanup: ${e.message}", ErrorCode.UNKNOWN, e)
                forceCleanup()
            } catch (e: Exception) {
                reportError("Error during safe release: ${e.message}", ErrorCode.UNKNOWN, e)
                forceCleanup()
            }
        }
    }

    /**
     * Wraps the message and cause in a ServiceException with the ErrorCode's code, then passes its
     * code, message and the exception itself to the callback.
     */
    fun reportError(customMessage: String, error: ErrorCode, cause: Exception?) {
        val serviceException = ServiceException(error.code, customMessage, cause)
        errorCallback?.onError(
            serviceException.errorCode,
            serviceException.errorMessage,
            serviceException
        )
    }

    /**
     * Width and height are used as pixels. The cell has no click or impression callback, so a tap
     * only reports onAction to the tracker. The method binds a detach listener, the shared setup
     * and view listeners, and, when the context is a LifecycleOwner, a lifecycle observer.
     */
    fun createSimpleLayout(context: Context, videoAd: VideoAd, width: Int, height: Int, cliUbid: String):
            FrameLayout {
        val onClick: ((Map<String, Any?>) -> Unit)? = null


        val player = ExoPlayer.Builder(context).build()
        val playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            useController = false
        }

        activePlayers.add(player)
        released.set(false)
        synchronized(muteLock) {
            mutedStates[player] = true
            visibilityPaused[player] = false
            pausedByUs[player] = false
        }

        val playerDetachListener = PlayerDetachListener(this, playerView)
        playerView.addOnAttachStateChangeListener(playerDetachListener)
        attachListeners[playerView] = playerDetachListener

        //add mute button
        val muteBtn = ImageButton(context).apply {

            val iconResId = if (mutedStates[player] == true) {
                getMuteIcon(context)
            } else {
                getUnmuteIcon(context)
            }

            setImageResource(iconResId)
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            val strokeDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.BLACK)

                setColor(Color.WHITE)
            }
            background = strokeDrawable

            val btnWidthPx = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, 24f).toInt()
            val btnHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f,
                context.resources.displayMetrics
            ).toInt()

            layoutParams = FrameLayout.LayoutParams(
                btnWidthPx,
                btnHeightPx,
                Gravity.BOTTOM or Gravity.END
            ).apply {
                bottomMargin = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, 50f).toInt()
                marginEnd = DimensionUtils.toPixels(context, unit = TypedValue.COMPLEX_UNIT_DIP, 16f).toInt()
                marginStart =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics)
                        .toInt()
            }
            visibility = View.GONE

            setOnClickListener {
                toggleMute(this, videoAd, cliUbid, player)
            }
        }

        val container = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(width, height)
            addView(
                playerView, FrameLayout.LayoutParams(width, height).apply {
                    gravity = Gravity.CENTER
                })

            //add mute button to the container
            val buttonSizePx = 90 // size in pixels
            addView(muteBtn, FrameLayout.LayoutParams(buttonSizePx, buttonSizePx).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin =
                    26  // margin from the bottom in pixels
            })

            muteBtn.setOnClickListener {
                toggleMute(muteBtn, videoAd, cliUbid, player)
            }
        }


        launchPlayerSetup(context, videoAd, cliUbid, playerView, player, muteBtn)
        bindViewListeners(videoAd, cliUbid, playerView, onClick, null, player)

        // Bind to the lifecycle when the context provides one
        if (context is LifecycleOwner) {
            val weakContext = WeakReference(context as LifecycleOwner)
            // The observer receives the errorCallback value held at this moment, so a callback
            // assigned later does not reach it.
            val observer = VideoPlayerLifecycleObserver(
                player = player,
                errorCallback = this.errorCallback
            )
            weakContext.get()?.lifecycle?.addObserver(observer)
            // Keep the observer so its error callback can be cleared on release
            weakContext.get()?.let { lifecycleObservers[player] = observer }
        }

        return container
    }
}
