/*
 * Turns one ad's data map into an interstitial view by building InterstitialAdView from the stored
 * AdConfig and every InterstitialAdSettings field, including alignment and coordinates, then
 * returning getView().
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.core.AdConfig

class InterstitialAdViewManager(
    private val config: AdConfig
) {

    fun showAd(
        context: Context,
        ad: Map<String, Any?>,
        adViewSettings: InterstitialAdSettings
    ): View? {
        // Settings fields go through unchanged, so a null width, height, alignment or coordinates
        // reaches InterstitialAdView as null.
        return try {
            val interstitialAdView = InterstitialAdView(
                context = context,
                adData = ad,
                adWidth = adViewSettings.width,
                adHeight = adViewSettings.height,
                alignment = adViewSettings.alignment,
                coordinates = adViewSettings.coordinates,
                adLabelText = adViewSettings.adLabelText,
                adLabelAlignment = adViewSettings.adLabelAlignment,
                attrs = adViewSettings.attrs,
                errorCallback = adViewSettings.errorCallback,
                config = config
            )
            interstitialAdView.getView()
        } catch (e: Exception) {
            // Exceptions become an INTERSTITIAL_CREATION_FAILED error carrying the exception and
            // its message, or a fixed fallback message. Null is then returned, and nothing is
            // reported if no callback was supplied.
            adViewSettings.errorCallback?.onError(
                "INTERSTITIAL_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            null
        }
    }
}
