package ads.carousel

import android.view.ViewTreeObserver
import androidx.media3.ui.PlayerView
import ads.VideoAd
import app.view.isHalfVisible

/**
 * PreDraw listener that starts player and tracks impression when PlayerView becomes visible.
 * The listener removes itself once the PlayerView has become visible.
 */
internal class ImpressionStartListener(
    private val playerView: PlayerView,
    private val adManager: VideoPlayerManager,
    private val creative: VideoAd,
    private val slot: String,
    private val impressionTracked: Boolean
) : ViewTreeObserver.OnPreDrawListener {
    
    override fun onPreDraw(): Boolean {
        if (playerView.isHalfVisible()) {
            // The flag is fixed at construction, so a view that already counted its impression can
            // restart playback without a second impression.
            if (!impressionTracked) {
                adManager.adTracker.trackImpression(creative.uclid, slot)
            }
            // Get the CURRENT player mapped to this PlayerView (not captured value)
            adManager.playerViews[playerView]?.let { currentPlayer ->
                currentPlayer.playWhenReady = true
                // Don't start if cycle is already complete
                val state = adManager.exclusiveStates[currentPlayer]
                // A null state counts as not complete, so playback still starts.
                if (state?.cycleComplete != true) {
                    adManager.launchPlaybackJob(creative, slot, currentPlayer)
                }
            }
            // Removed only after visibility is reached; until then the check repeats each frame.
            playerView.viewTreeObserver.removeOnPreDrawListener(this)
            adManager.preDrawListeners.remove(playerView)
        }
        // True lets the frame draw whether or not the view is visible yet.
        return true
    }
}
