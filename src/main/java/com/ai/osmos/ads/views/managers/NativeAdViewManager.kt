package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View

import com.ai.osmos.ads.views.NativeAdHorizontalView
import com.ai.osmos.ads.views.NativeAdVerticalView
import com.ai.osmos.ads.views.NativeAdView
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.enums.NativeAdStyle

/**
 * Manager for creating and rendering native advertisement views.
 * 
 * This is an internal implementation class that handles the creation of
 * NativeAdVerticalView, NativeAdHorizontalView, or NativeAdView (for custom layouts)
 * instances.
 */
class NativeAdViewManager(private val config: AdConfig) {

    /**
     * Shows a native advertisement
     * @param context Android context
     * @param ad The native ad data
     * @param adViewSettings Configuration settings for the native ad view
     * @return View containing displayed native ad UI
     */
    fun showAd(context: Context, ad: Map<String, Any?>, adViewSettings: NativeAdSettings): View? {
        // Any exception from view construction or getView() is caught below and reported through
        // errorCallback, so callers only ever see a View or null, never a throw.
        return try {
            // Check if using custom layout
            if (adViewSettings.contentView != null) {
                // Use NativeAdView for custom layouts
                val customView = NativeAdView(
                    context, ad, adViewSettings.contentView, adViewSettings.attributeSet,
                    adViewSettings.errorCallback, config
                )
                customView.getView()
            } else if (adViewSettings.adType != null) {
                // Use standard layouts
                when (adViewSettings.adType) {
                    // The when has no else branch, so adding a NativeAdStyle value stops this from
                    // compiling until it is handled.
                    NativeAdStyle.Vertical -> createVerticalView(context, ad, adViewSettings)
                    NativeAdStyle.Horizontal -> createHorizontalView(context, ad, adViewSettings)
                }
            } else {
                // Neither adType nor contentView provided
                adViewSettings.errorCallback?.onError(
                    "INVALID_CONFIGURATION",
                    "Either contentView must be provided for custom layout, or adType must be specified for standard layouts",
                    null
                )
                // With neither field set nothing is built; the caller gets null after
                // INVALID_CONFIGURATION is reported.
                null
            }
        } catch (e: Exception) {
            // The code is chosen from the same settings that picked the branch, so contentView
            // wins over adType here just as it does above; a failure in a standard view with
            // contentView set cannot occur.
            val errorCode = when {
                adViewSettings.contentView != null -> "NATIVE_AD_CUSTOM_CREATION_FAILED"
                adViewSettings.adType == NativeAdStyle.Vertical -> "NATIVE_AD_VERTICAL_CREATION_FAILED"
                adViewSettings.adType == NativeAdStyle.Horizontal -> "NATIVE_AD_HORIZONTAL_CREATION_FAILED"
                else -> "NATIVE_AD_CREATION_FAILED"
            }
            // A null exception message is reported as "Unknown error" so the callback always gets
            // a non-null message.
            adViewSettings.errorCallback?.onError(errorCode, e.message ?: "Unknown error", e)
            null
        }
    }

    /**
     * Creates a vertical native ad view
     */
    private fun createVerticalView(
        context: Context,
        adData: Map<String, Any?>,
        adViewSettings: NativeAdSettings
    ): View? {
        // A null width reports MISSING_WIDTH and returns null from this method only; showAd passes
        // that null on without reporting a second error.
        val width = adViewSettings.width ?: run {
            adViewSettings.errorCallback?.onError(
                "MISSING_WIDTH",
                "width is required for VERTICAL view type",
                null
            )
            return null
        }

        return NativeAdVerticalView(
            context, adData, width, adViewSettings.height, adViewSettings.adLabelText,
            adViewSettings.adLabelAlignment, adViewSettings.customStyle, adViewSettings.customCtaView,
            adViewSettings.customBadgeView, adViewSettings.attributeSet, adViewSettings.errorCallback, config
        ).getView()
    }

    /**
     * Creates a horizontal native ad view
     */
    private fun createHorizontalView(
        context: Context,
        adData: Map<String, Any?>,
        adViewSettings: NativeAdSettings
    ): View? {
        // Same rule as the vertical case: without a width no view is built and the callback gets
        // MISSING_WIDTH.
        val width = adViewSettings.width ?: run {
            adViewSettings.errorCallback?.onError(
                "MISSING_WIDTH",
                "width is required for HORIZONTAL view type",
                null
            )
            return null
        }

        return NativeAdHorizontalView(
            context, adData, width, adViewSettings.height, adViewSettings.adLabelText,
            adViewSettings.adLabelAlignment, adViewSettings.customStyle, adViewSettings.customCtaView,
            adViewSettings.customBadgeView, adViewSettings.attributeSet, adViewSettings.errorCallback, config
        ).getView()
    }

}
