/*
 * Builds a WorkManagerTracker on demand, using the given view's coroutine scope and config.
 */
package app.ads.render

import android.content.Context
import app.events2.WorkManagerTracker
import com.ai.osmos.ads.views.BaseAdView

internal class CoreFactoryProvider(
    private val context: Context, private val view: BaseAdView
) : () -> WorkManagerTracker {

    /**
     * Uses the application context when it is non-null, otherwise the given context.
     */
    override fun invoke(): WorkManagerTracker = if (context.applicationContext != null) {
        WorkManagerTracker.create(context.applicationContext, view.coroutineScope, view.config)
    } else {
        WorkManagerTracker.create(context, view.coroutineScope, view.config)
    }
}
