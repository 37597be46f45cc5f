/*
 * Bundles an image loader, a video player manager and a native ad view factory, the first two
 * built from one coroutine scope and event listener, along with the shared config and an error
 * callback that starts as null.
 */
package lorveno.manager

import android.view.View
import android.widget.LinearLayout
import ads.carousel.ImageAdLoader
import ads.carousel.VideoPlayerManager
import app.events2.VideoEventListener
import com.ai.osmos.core.AdConfig
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope

class AdComponents(
    scope: CoroutineScope,
    eventListener: VideoEventListener,
    val config: AdConfig
) {
    val imageLoader = ImageAdLoader(scope, eventListener)
    val videoManager = VideoPlayerManager(scope, eventListener)
    val nativeAdViewFactory = NativeAdViews()
    var errorCallback: ErrorCallback? = null

    companion object {
        /**
         * Adds the views in argument order and skips nulls.
         */
        fun addViews(parent: LinearLayout, vararg views: View?) {
            views.forEach { view ->
                view?.let { parent.addView(it) }
            }
        }
    }
}
