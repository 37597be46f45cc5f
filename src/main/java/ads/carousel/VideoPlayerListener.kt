package ads.carousel

import android.view.View
import android.widget.ImageButton
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ads.errors.ErrorCode

/**
 * Player listener that handles playback state changes and errors.
 * Replays the video when it ends and reports errors.
 * 
 * @param playButton Optional play button to show when the player is ready
 * @param adManager The parent video player manager for access to state and callbacks
 * @param player The ExoPlayer instance this listener is attached to
 */
internal class VideoPlayerListener(
    private val playButton: ImageButton?,
    private val adManager: VideoPlayerManager,
    private val player: ExoPlayer
) : Player.Listener {
    
    /**
     * Reaching the end seeks to zero and sets playWhenReady, so the video loops without stopping.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                playButton?.visibility = View.VISIBLE
            }
            Player.STATE_ENDED -> {
                // Video completed its cycle naturally
                adManager.exclusiveStates[player]?.let { state ->
                    if (!state.completeFired) {
                        // Both flags are set together, and only on the first end, so later loops
                        // do not change the state again.
                        state.completeFired = true
                        state.cycleComplete = true
                    }
                }
                // Cancel any active poll job - video is complete
                synchronized(adManager.playerJobs) {
                    // Synchronized because the job map is also written from other threads;
                    // cancelling stops polling for the finished cycle.
                    adManager.playerJobs.remove(player)?.cancel()
                }
                
                // Reset to beginning
                player.seekTo(0)
                
                // This value is read but never used; replay below starts regardless of it.
                val wasVisibilityPaused = adManager.visibilityPaused[player]
                // Replay
                player.playWhenReady = true
            }
        }
    }
    
    override fun onPlayerError(error: PlaybackException) {
        // Codes not listed fall back to the exception's own message.
        val errorMessage = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                "Network connection failed while loading video"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Network connection timeout while loading video"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ->
                "Video file is corrupted or malformed"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                "Video manifest is corrupted or malformed"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                "Video decoder initialization failed"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ->
                "Audio track initialization failed"
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR ->
                "DRM system error"
            else -> "Video playback error: ${error.message}"
        }
        
        // Determine error code based on error type
        val errorCode = when (error.errorCode) {
            // Only these two codes map to a network failure; everything else, including decoder
            // and DRM errors, reports as UNKNOWN.
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> 
                ErrorCode.NETWORK_FAILURE
            
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> 
                ErrorCode.UNSUPPORTED_VIDEO_FORMAT
            
            else -> ErrorCode.UNKNOWN
        }

        // Report error through adManager
        adManager.reportError(errorMessage, errorCode, error)
    }
}
