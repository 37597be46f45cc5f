/*
 * Builds a new WorkManagerTracker from the PIP view's coroutine scope and config on each
 * invocation. It prefers the activity's application context and uses the activity itself when that
 * is null.
 */
package app.ads.render

import android.app.Activity
import app.events2.WorkManagerTracker
import com.ai.osmos.ads.views.PIPAdView

class PipDependencyFactory(private val activity: Activity, private val pipView: PIPAdView) : () -> WorkManagerTracker {
    override fun invoke(): WorkManagerTracker = if (activity.applicationContext != null) {
        WorkManagerTracker.create(
            activity.applicationContext,
            pipView.coroutineScope,
            pipView.config
        )
    } else {
        WorkManagerTracker.create(activity, pipView.coroutineScope, pipView.config)
    }
}
