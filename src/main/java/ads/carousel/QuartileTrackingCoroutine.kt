package ads.carousel

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ads.VideoAd
import ads.errors.ErrorCode
import kotlinx.coroutines.delay

/**
 * Coroutine that tracks video quartile progress (25%, 50%, 75%, 100%).
 * Polls player position every 250ms and fires callbacks at quartile milestones.
 * Stops once the completion event has fired, or on error.
 */
internal class QuartileTrackingCoroutine(
    private val player: ExoPlayer,
    private val adManager: VideoPlayerManager,
    private val creative: VideoAd,
    private val slot: String
) {
    suspend fun trackQuartiles() {
        var shouldContinue = true
        while (shouldContinue) {
            val continueIteration = run {
                try {
                    // Get current position and duration
                    val position = player.currentPosition
                    // Duration is unknown until the media is prepared, so early polls are skipped
                    // and retried.
                    val duration = player.duration
                    
                    // Skip if we don't have valid duration or position
                    if (duration <= 0 || position < 0) {
                        // Returning true keeps polling; only a fired completion or an exception
                        // ends the loop.
                        return@run true // Continue to next iteration
                    }
                    
                    // Calculate percentage
                    val percentage = (position.toFloat() / duration.toFloat()) * 100f
                    
                    // Get state for this player
                    val state = adManager.exclusiveStates[player] ?: return@run true
                    
                    // Skip tracking while the cycle is complete
                    if (state.cycleComplete) {
                        // While the cycle is complete the loop keeps polling but reports nothing.
                        return@run true // Continue to next iteration
                    }
                    
                    // Check if video actually started playing (first time)
                    if (player.isPlaying && !state.playerStartFired) {
                        try {
                            // Duration is read again here so the start event is only sent once it
                            // is known.
                            val videoDuration = player.duration
                            // Only fire player start event once per video cycle
                            if (videoDuration > 0) {
                                state.playerStartFired = true
                                adManager.reportPlaybackTime(creative.uclid, slot, position, videoDuration)
                            }
                        } catch (e: Exception) {
                            adManager.reportError("Failed to fire player start event: ${e.message}", ErrorCode.UNKNOWN, e)
                        }
                    }
                    
                    // Check quartiles (only fire once per video cycle)
                    // First Quartile (25%)
                    if (percentage >= 25f && !state.firstQuartileFired) {
                        state.firstQuartileFired = true
                        // A single poll can pass several thresholds, such as after a seek, and
                        // each fires once on that pass.
                        adManager.reportPlaybackTime(creative.uclid, slot, position, duration)
                    }
                    
                    // Midpoint (50%)
                    if (percentage >= 50f && !state.midpointFired) {
                        state.midpointFired = true
                        adManager.reportPlaybackTime(creative.uclid, slot, position, duration)
                    }
                    
                    // Third Quartile (75%)
                    if (percentage >= 75f && !state.thirdQuartileFired) {
                        state.thirdQuartileFired = true
                        adManager.reportPlaybackTime(creative.uclid, slot, position, duration)
                    }
                    
                    // Complete (95% or playback ended)
                    // Stop polling once completion has fired
                    if ((percentage >= 95f || player.playbackState == Player.STATE_ENDED) && !state.completeFired) {
                        state.completeFired = true
                        state.cycleComplete = true
                        adManager.reportPlaybackTime(creative.uclid, slot, position, duration)
                        // Polling stops here; a new tracking job is needed for the next cycle.
                        return@run false // Exit the while loop
                    }
                    
                    true // Continue iteration
                    
                } catch (e: Exception) {
                    adManager.reportError("Error in quartile tracking: ${e.message}", ErrorCode.UNKNOWN, e)
                    // An error ends tracking for good instead of reporting the same failure every
                    // poll.
                    false // Exit the while loop on error
                }
            }
            
            if (continueIteration) {
                delay(250) // Poll every 250ms
            } else {
                shouldContinue = false
            }
        }
    }
}
