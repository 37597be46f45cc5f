package app.ads.render

import android.content.Context
import app.events2.WorkManagerTracker
import com.ai.osmos.ads.views.MultiAdCarouselView

/**Provides an :class:`~app.events2.WorkManagerTracker` for a multi-ad carousel view.

@property context Android context for constructing the tracker; its application
    context is used when available
@property carouselView the :class:`MultiAdCarouselView` whose coroutine scope and
    config to use*/
class MultiManagerProvider(private val context: Context, private val carouselView: MultiAdCarouselView) :
    Function0<WorkManagerTracker> {
    /**
     * The application context is preferred over the given one, which is used when the application
     * context is null.
     */
    override operator fun invoke(): WorkManagerTracker {
        return WorkManagerTracker.create(
            context.applicationContext ?: context,
            carouselView.coroutineScope,
            carouselView.config
        )
    }
}
