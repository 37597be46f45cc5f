package app.ads.render

import android.app.Activity
import android.util.Log

import ads.VideoAd

import ads.errors.ServiceException

import app.events2.CoroutineEventTracker
import app.events2.WorkManagerTracker

import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.models.events.VideoActionType

import app.state.FlagHolder

/**
 * Internal helper class to handle mute toggle logic for video ads in InAppPIPView
 *
 * Handles:
 * - Toggling mute state
 * - Player volume control with defensive try-catch
 * - Mute button icon update
 * - MUTE/UNMUTE video event tracking
 *
 * @see InAppPIPView
 */
internal class MuteToggleAction(
    private val pipView: InAppPIPView,
    private val activity: Activity,
    private val info: VideoAd,
    private val adId: String
) : () -> Unit {

    /**
     * Execute mute/unmute toggle
     */
    override fun invoke() {
        // State is flipped before the player is touched, so a released player leaves isMuted
        // toggled while the volume and icon are unchanged.
        val wasMuted = pipView.isMuted
        pipView.isMuted = !wasMuted

        // MUTE when the ad was audible before this toggle, UNMUTE otherwise.
        val videoAction = if (!wasMuted) VideoActionType.MUTE else VideoActionType.UNMUTE

        // Apply mute state to player with defensive error handling
        try {
            // With no player the volume step is skipped, but the later non-null assertion on
            // player then throws.
            pipView.player?.let { player ->
                player.volume = if (!wasMuted) 0f else 1f
            }
        } catch (e: IllegalStateException) {
            // Player may already be released; report the error and stop here
            val errorMessage = "Cannot set volume on released player: ${e.message}"
            val ex = ServiceException("ERROR_UNKNOWN", errorMessage, e)
            pipView.errorCallback?.onError(ex.errorCode, ex.errorMessage, ex)
            // Returns early, so neither icon update, tracking nor onMuteToggled happen for a
            // released player.
            return
        }

        // Update button icon
        pipView.muteButton.setImageResource(
            activity.resources.getIdentifier(
                if (pipView.isMuted) "mute" else "unmute",
                "drawable",
                activity.packageName
            )
        )

        // Track video event
        val currentPositionMs = pipView.player!!.currentPosition
        val uclid = info.uclid
        // Integer division drops sub-second precision: 2750 ms is reported as 2.0.
        val currentSeconds = (currentPositionMs / 1000).toFloat()

        // Only these two tracker types receive the event; any other is only logged when debug
        // logging is on.
        when (val tracker = pipView.tracker) {
            is WorkManagerTracker ->
                tracker.onVideoAction(uclid, adId, videoAction, currentSeconds)
            is CoroutineEventTracker ->
                tracker.onVideoAction(uclid, adId, videoAction, currentSeconds)
            else ->
                if (FlagHolder.isDebugLoggingEnabled) {
                    Log.d("OSMOS", "Unknown tracker type: ${tracker.javaClass.simpleName}")
                }
        }

        pipView.onMuteToggled?.invoke()
    }
}
