package app.ads.render

import android.content.Context
import app.events2.WorkManagerTracker
import com.ai.osmos.ads.views.InterstitialAdView

/**Provides an :class:`~app.events2.WorkManagerTracker` for an interstitial ad view.

@property context Android context for constructing the tracker; its application
    context is used when available
@property adView the :class:`InterstitialAdView` whose coroutine scope and
    config to use*/
class InterstitialManagerProvider(private val context: Context, private val adView: InterstitialAdView) :
    Function0<WorkManagerTracker> {
    override operator fun invoke(): WorkManagerTracker
    {
        // The application context is preferred so the tracker does not hold the given context, and
        // that context is the fallback when it is null.
        return WorkManagerTracker.create(
            context.applicationContext ?: context,
            adView.coroutineScope,
            adView.config
        )
    }
}
