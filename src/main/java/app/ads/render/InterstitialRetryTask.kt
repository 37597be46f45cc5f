/*
 * Shows the interstitial view's placeholder in the given context each time run is called, and
 * nothing else.
 */
package app.ads.render

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView

class InterstitialRetryTask(private val interstitialView: InterstitialAdView, private val context: Context) {
    suspend fun run() = interstitialView.showPlaceholder(context)
}
