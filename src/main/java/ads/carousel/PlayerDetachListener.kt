package ads.carousel

import android.view.View
import androidx.media3.ui.PlayerView
import ads.errors.ErrorCode

/**
 * Handles PlayerView detachment as an auto-cleanup fallback.
 * If the PlayerView gets detached while its player is still active,
 * the PlayerView is released and the fallback is reported.
 */
internal class PlayerDetachListener(
    private val adManager: VideoPlayerManager,
    private val playerView: PlayerView
) : View.OnAttachStateChangeListener {
    
    override fun onViewAttachedToWindow(v: View) {
        // Not needed for cleanup
    }
    
    override fun onViewDetachedFromWindow(v: View) {
        // Held across the check and the release so another thread cannot release the same view
        // between them.
        synchronized(adManager.viewLock) {
            val activePlayer = adManager.playerViews[playerView]
            // The player must still be mapped to this view and still be in the active set; a view
            // that was already released normally has no mapping, so the fallback only runs when
            // manual cleanup was skipped.
            if (activePlayer != null && adManager.activePlayers.contains(activePlayer) && adManager.playerViews.containsKey(playerView)) {
                adManager.releasePlayerView(playerView)
                adManager.reportError(
                    "Auto-cleanup fallback executed - manual cleanup failed for PlayerView",
                    ErrorCode.UNKNOWN,
                    null
                )
            }
        }
    }
}
