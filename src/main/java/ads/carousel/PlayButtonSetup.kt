package ads.carousel

import android.widget.ImageButton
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
    
    /** The mute button of this player's own cell, set once the button is built. */
    var button: ImageButton? = null

    /**
     * Toggles this player's mute state and the icon of its own cell's button (the manager's
     * shared button only as a fallback before [button] is set).
     */
    override fun invoke() {
        // Toggle mute for this specific player instance
        adManager.toggleMute(button ?: adManager.mButton, creative, slot, player)
    }
}
