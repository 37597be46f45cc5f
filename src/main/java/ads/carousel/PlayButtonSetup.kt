package ads.carousel

import androidx.media3.exoplayer.ExoPlayer
import ads.VideoAd

/**
 * Action for the mute/unmute button.
 * Toggles mute state for a specific player.
 * 
 * @param adManager The parent video player manager
 * @param creative The video ad creative
 * @param slot The ad slot identifier
 * @param player The player to mute/unmute
 */
internal class PlayButtonSetup(
    private val adManager: VideoPlayerManager,
    private val creative: VideoAd,
    private val slot: String,
    private val player: ExoPlayer
) : () -> Unit {
    
    /**
     * Always passes the manager's shared button, not a per-ad one, while the mute state applies
     * only to this player.
     */
    override fun invoke() {
        // Toggle mute for this specific player instance
        adManager.toggleMute(adManager.mButton, creative, slot, player)
    }
}
