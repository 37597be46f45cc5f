/*
 * Turns a native ad map and NativeAdCarouselSettings into a NativeAdCarouselView, using the
 * manager's AdConfig, and returns its root view or null on failure.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View

import com.ai.osmos.ads.views.NativeAdCarouselView
import com.ai.osmos.core.AdConfig

class NativeAdCarouselViewManager(private val config: AdConfig) {
    fun showAd(
        context: Context,
        ad: Map<String, Any?>,
        adViewSettings: NativeAdCarouselSettings
    ): View? {
        return try {
            // Arguments are positional. Here attributeSet and errorCallback come before config,
            // while the multi-ad manager passes attrs last.
            val adView = NativeAdCarouselView(
                context,
                ad,
                adViewSettings.adType,
                adViewSettings.width,
                adViewSettings.height,
                adViewSettings.elementWidth,
                adViewSettings.adLabelText,
                adViewSettings.adLabelAlignment,
                adViewSettings.customStyle,
                adViewSettings.customCtaView,
                adViewSettings.customBadgeView,
                adViewSettings.attributeSet,
                adViewSettings.errorCallback,
                config
            )
            adView.getView()
        } catch (e: Exception) {
            // Any exception from construction or getView becomes an onError call with code
            // NATIVE_AD_CAROUSEL_CREATION_FAILED. The message is the exception's own, or "Unknown
            // error" when it is null.
            adViewSettings.errorCallback?.onError(
                "NATIVE_AD_CAROUSEL_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            // Null tells the caller no view was built.
            null
        }
    }
}
