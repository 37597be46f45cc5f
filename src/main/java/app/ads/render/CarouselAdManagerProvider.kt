/*
 * A function object that builds a WorkManagerTracker from the carousel view's coroutineScope and
 * config on each call, passing the application context, or the given context when
 * applicationContext is null.
 */
package app.ads.render

import android.content.Context
import app.events2.WorkManagerTracker
import com.ai.osmos.ads.views.CarouselAdView

class CarouselAdManagerProvider(
    private val context: Context,
    private val carouselView: CarouselAdView
) : () -> WorkManagerTracker {
    override fun invoke(): WorkManagerTracker =
        if (context.applicationContext != null) WorkManagerTracker.create(
            context.applicationContext,
            carouselView.coroutineScope,
            carouselView.config
        ) else WorkManagerTracker.create(
            context,
            carouselView.coroutineScope,
            carouselView.config
        )
}
