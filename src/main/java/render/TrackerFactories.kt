package render

import android.content.Context
import app.ads.render.InterstitialManagerProvider
import app.ads.render.MultiManagerProvider
import app.events2.VideoEventListener
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.ads.views.MultiAdCarouselView

/**
 * The names under which the interstitial and multi-ad carousel views get their tracker; both hand
 * on to the view's provider, which builds a WorkManagerTracker on the application context.
 */
fun Context.getInterstitialTracker(adView: InterstitialAdView): VideoEventListener =
    InterstitialManagerProvider(this, adView)()

/**
 * Each call creates a new MultiManagerProvider and invokes it at once; the trailing () is that
 * invocation.
 */
fun Context.getMultiAdTracker(carouselView: MultiAdCarouselView): VideoEventListener =
    MultiManagerProvider(this, carouselView)()
