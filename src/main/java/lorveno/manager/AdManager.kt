package lorveno.manager

import app.events2.VideoEventListener
import com.ai.osmos.core.AdConfig
import kotlinx.coroutines.CoroutineScope

/**
 * Internal container holding shared dependencies for ad components.
 */
internal class AdManager(
    val coroutineScope: CoroutineScope,
    val adTracker: VideoEventListener,
    val config: AdConfig
) {
    /**
     * Both are created on first use; the owner passes itself, so they must not be read during
     * construction.
     */
    val actionHelper: NativeAdBinder by lazy(HelperLazyInit(this))
    val components: AdComponents by lazy(ComponentsLazyInit(this))

    /**
     * Reading the lazy properties here creates them if they were never used, then clears their
     * error callbacks.
     */
    fun reset() {
        actionHelper.loader.errorCallback = null
        actionHelper.renderer.errorCallback = null
        components.imageLoader.errorCallback = null
        components.videoManager.errorCallback = null
    }
}
