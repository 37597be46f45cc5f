/*
 * Builds a banner view from one ad's data map by passing the shared AdConfig and each
 * BannerAdSettings field to BannerAdView, then returns that view's getView() result.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.core.AdConfig

class BannerAdViewManager(private val config: AdConfig) {

    fun showAd(
        context: Context,
        ad: Map<String, Any?>,
        adViewSettings: BannerAdSettings
    ): View? {
        return try {
            val bannerAdView = BannerAdView(
                context = context,
                adData = ad,
                adWidth = adViewSettings.width,
                adHeight = adViewSettings.height,
                adLabelText = adViewSettings.adLabelText,
                adLabelAlignment = adViewSettings.adLabelAlignment,
                errorCallback = adViewSettings.errorCallback,
                config = config,
                attrs = adViewSettings.attrs

            )
            bannerAdView.getView()
        } catch (e: Exception) {
            // Any exception from construction or getView() is reported as BANNER_CREATION_FAILED,
            // with a fixed fallback when the exception has no message, and then null is returned.
            // Without a callback, the caller sees only the null.
            adViewSettings.errorCallback?.onError(
                "BANNER_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            null
        }
    }
}
