/*
 * Holds what a native ad card needs: an ImageAdLoader and a VideoPlayerManager built from one
 * coroutine scope and event listener, a NativeAdViews factory, the ad config and an error callback
 * assigned later.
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

class NativeAdBinder(
    coroutineScope: CoroutineScope,
    adTracker: VideoEventListener,
    val config: AdConfig
) {
    val loader = ImageAdLoader(
        coroutineScope, adTracker
    )
    val renderer = VideoPlayerManager(
        coroutineScope, adTracker
    )
    val viewFactory = NativeAdViews()
    var errorCallback: ErrorCallback? = null

    companion object {
        /**
         * Null entries are skipped, so callers can pass optional views straight through.
         */
        fun addViews(secondImageView:LinearLayout, vararg views: View?) {
            views.forEach { if (it != null) secondImageView.addView(it) }
        }
    }
}
