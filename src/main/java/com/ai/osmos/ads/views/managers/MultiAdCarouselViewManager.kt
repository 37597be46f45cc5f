/*
 * Builds a multi-ad carousel view from an ad map, the caller's settings and the manager's shared
 * AdConfig, and returns its root view. Any failure gives null instead of a thrown exception.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View

import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.core.AdConfig

class MultiAdCarouselViewManager(private val config: AdConfig) {
    fun showAd(
        context: Context,
        ad: Map<String, Any?>,
        adViewSettings: MultiAdCarouselSettings
    ): View? {
        return try {
            // The settings fields are passed by position, so their order must follow the
            // MultiAdCarouselView constructor.
            val adView = MultiAdCarouselView(
                context,
                ad,
                adViewSettings.width,
                adViewSettings.height,
                adViewSettings.elementWidth,
                adViewSettings.elementHeight,
                adViewSettings.adLabelText,
                adViewSettings.adLabelAlignment,
                adViewSettings.errorCallback,
                config,
                adViewSettings.attrs
            )
            adView.getView()
        } catch (e: Exception) {
            // Exceptions from construction or getView go to the optional callback with a fixed
            // code and the message, or "Unknown error" when the message is null. With no callback,
            // the failure is silent.
            adViewSettings.errorCallback?.onError(
                "MULTI_AD_CAROUSEL_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            // Callers must treat null as meaning no view was created.
            null
        }
    }
}
