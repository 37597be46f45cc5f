package ads.carousel

import android.content.Context
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ads.VideoAd
import ads.errors.ErrorCode
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import java.lang.ref.WeakReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine that loads a video URL into the player and registers listeners.
 * 
 * @param creative The video ad creative
 * @param adManager The parent video player manager for error reporting and state access
 * @param player The ExoPlayer instance
 * @param slot The ad slot identifier
 * @param button The play/mute button
 * @param playerView The PlayerView to attach the player to
 * @param context The context for lifecycle management
 */
internal class VideoLoadCoroutine(
    private val creative: VideoAd,
    private val adManager: VideoPlayerManager,
    private val player: ExoPlayer,
    private val slot: String,
    private val button: ImageButton?,
    private val playerView: PlayerView,
    private val context: Context
) {
    suspend fun loadVideo() {
        try {
            val videoUrl = creative.elements.videoUrl
            // Player and view calls must run on the main thread, so the whole setup is switched
            // there.
            withContext(Dispatchers.Main) {
                val mediaItem = MediaItem.Builder()
                    .setUri(videoUrl)
                    .build()
                
                player.setMediaItem(mediaItem)
                player.prepare()
                
                // Set initial volume based on stored mute state
                val initialVolume = if (adManager.mutedStates[player] ?: false) 0f else 1f
                
                // Guarded separately so a released player only skips the volume step and reports
                // it, instead of aborting the whole load through the outer catch.
                try {
                    player.volume = initialVolume
                } catch (e: IllegalStateException) {
                    // The player may already have been released
                    adManager.reportError("Cannot set initial volume on released player: ${e.message}", ErrorCode.UNKNOWN, e)
                }
                
                // Remove old listener for this player before adding new one
                adManager.removePlayerListener(player)
                
                // Register the player listener and store it for cleanup
                val playerListener = VideoPlayerListener(button, adManager, player)
                // The old listener is removed first, so a reload never leaves two listeners
                // reacting to the same end event.
                player.addListener(playerListener)
                // Stored so cleanup can later detach exactly this listener.
                adManager.playerListeners[player] = playerListener
                
                // Track PlayerView -> Player association
                adManager.playerViews[playerView] = player
                
                // The view is attached only after the mapping exists, so visibility listeners that
                // read the map find this player.
                playerView.player = player
                
                // Playback is started later, once the view is visible
                player.playWhenReady = false
            
                // Register lifecycle observer with the parent lifecycle
                if (context is LifecycleOwner) {
                    // Hold the lifecycle owner through a weak reference
                    val lifecycleOwnerRef = WeakReference(context)
                    // One observer is kept per player; a later load for the same player replaces
                    // the stored entry, so the earlier observer is removed from the lifecycle first.
                    val observer = VideoPlayerLifecycleObserver(player, adManager.errorCallback)
                    adManager.lifecycleObservers[player]?.let { old ->
                        lifecycleOwnerRef.get()?.lifecycle?.removeObserver(old)
                    }
                    lifecycleOwnerRef.get()?.lifecycle?.addObserver(observer)
                    lifecycleOwnerRef.get()?.let { adManager.lifecycleObservers[player] = observer }
                }
            }
        } catch (e: CancellationException) {
            // A cancelled caller is no load error: the cancellation goes on up.
            throw e
        } catch (e: Exception) {
            // Any other failure, including one thrown inside the main-thread block, is reported
            // here and not rethrown.
            adManager.reportError("Error loading video: ${e.message}", ErrorCode.UNKNOWN, e)
        }
    }
}
