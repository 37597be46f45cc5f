package ads.carousel

import android.view.ViewTreeObserver
import androidx.media3.ui.PlayerView
import ads.VideoAd
import app.view.isHalfVisible
import app.view.toElementMap

/**
 * PreDraw listener for impression tracking and playback start.
 * Waits for video to be visible, then fires impression callback and starts playback.
 * 
 * @param playerView The PlayerView to monitor for visibility
 * @param callback Optional callback to notify pod of ad state
 * @param creative The video ad creative for tracking
 * @param adManager The parent video player manager for access to internal state and methods
 * @param slot The ad slot identifier
 */
internal class ImpressionPreDrawListener(
    private val playerView: PlayerView,
    private val callback: ((Map<String, Any?>, String) -> Unit)?,
    private val creative: VideoAd,
    private val adManager: VideoPlayerManager,
    private val slot: String
) : ViewTreeObserver.OnPreDrawListener {
    
    override fun onPreDraw(): Boolean {
        // Runs on every frame until the view is at least half visible; impression, callback and
        // playback start fire together at that moment.
        if (playerView.isHalfVisible()) {
            callback?.invoke(creative.toElementMap(), creative.cliUbid.toString())
            adManager.adTracker.trackImpression(creative.uclid, slot)
            // Reads the player currently mapped to the view, so a player swapped after this
            // listener was created is the one started.
            adManager.playerViews[playerView]?.let { visiblePlayer ->
                visiblePlayer.playWhenReady = true
                // Don't start if cycle is already complete
                val state = adManager.exclusiveStates[visiblePlayer]
                // A missing state counts as not complete, so playback still starts for players
                // without tracking state.
                if (state?.cycleComplete != true) {
                    adManager.launchPlaybackJob(creative, slot, visiblePlayer)
                }
            }
            // Removed in the same pass so the impression fires once; the map entry is dropped too
            // so cleanup does not remove it a second time.
            playerView.viewTreeObserver.removeOnPreDrawListener(this)
            adManager.preDrawListeners.remove(playerView)
        }
        // Returning true never cancels the draw.
        return true
    }
}
