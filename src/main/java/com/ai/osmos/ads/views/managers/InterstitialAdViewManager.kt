package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.core.AdConfig

class InterstitialAdViewManager(
    private val config: AdConfig
) {

    /**
     * Builds an interstitial view from the ad map, returning null on any construction exception.
     */
    fun showAd(
        context: Context,
        ad: Map<String, Any?>,
        adViewSettings: InterstitialAdSettings
    ): View? {
        return try {
            val interstitialAdView = InterstitialAdView(
                context,
                ad,
                adViewSettings.width,
                adViewSettings.height,
                adViewSettings.alignment,
                adViewSettings.coordinates,
                adViewSettings.adLabelText,
                adViewSettings.adLabelAlignment,
                adViewSettings.attrs,
                adViewSettings.errorCallback,
                config
            )
            interstitialAdView.getView()
        } catch (e: Exception) {
            // Reported as "INTERSTITIAL_CREATION_FAILED" with the exception attached; skipped
            // entirely if the callback is null.
            adViewSettings.errorCallback?.onError(
                "INTERSTITIAL_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            // Callers must check for null before attaching the view.
            null
        }
    }
}
