/*
 * Creates a CarouselAdView from an ad map, the AdConfig this manager holds and CarouselAdSettings,
 * which add an element width and height to the overall size, and hands back the view from
 * getView().
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.CarouselAdView
import com.ai.osmos.core.AdConfig

class CarouselAdViewManager(private val config: AdConfig) {

    fun showAd(
        context: Context,
        ad: Map<String, Any?>,
        adViewSettings: CarouselAdSettings
    ): View? {
        // Null settings fields are forwarded as null rather than replaced here.
        return try {
            val carouselAdView = CarouselAdView(
                context = context,
                adData = ad,
                adWidth = adViewSettings.width,
                adHeight = adViewSettings.height,
                elementWidth = adViewSettings.elementWidth,
                elementHeight = adViewSettings.elementHeight,
                adLabelText = adViewSettings.adLabelText,
                adLabelAlignment = adViewSettings.adLabelAlignment,
                errorCallback = adViewSettings.errorCallback,
                config = config,
                attrs = adViewSettings.attrs
            )
            carouselAdView.getView()
        } catch (e: Exception) {
            // A failure during construction or getView() is reported as CAROUSEL_CREATION_FAILED
            // with the exception attached, using its message or a fixed fallback. The method
            // returns null instead of rethrowing.
            adViewSettings.errorCallback?.onError(
                "CAROUSEL_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            null
        }
    }
}
