/*
 * Turns an ad data map and PDAAdSettings into an Android View, choosing a vertical or horizontal
 * PDA view by the settings' adType. showAd sends the request to one of two private builders. Each
 * builder copies the settings, plus the AdConfig given to this manager, into the matching view's
 * constructor and returns that view's getView() result. When the settings carry no
 * PDAAdCustomStyle, the companion builds a default style for the same orientation. Any exception
 * thrown while building is caught in showAd, reported through the settings' error callback with an
 * orientation-specific code, and turned into a null return.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.PDAAdHorizontalView
import com.ai.osmos.ads.views.PDAAdVerticalView
import com.ai.osmos.ads.views.PDAProductStyle
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.enums.NativeAdLayoutType
import com.ai.osmos.models.enums.NativeAdStyle

/**
 * The same config is passed to every view this manager builds, so all its ads share one AdConfig.
 */
class PDAAdViewManager(private val config: AdConfig) {

    fun showAd(
        context: Context,
        ad: Map<String, Any?>,
        adViewSettings: PDAAdSettings
    ): View? {
        return try {
            // The when has no else branch because it covers both NativeAdStyle values, so adding a
            // new style forces this dispatch to be extended.
            when (adViewSettings.adType) {
                NativeAdStyle.Vertical -> {
                    createVerticalAd(
                        context = context,
                        ad = ad,
                        settings = adViewSettings
                    )
                }
                NativeAdStyle.Horizontal -> {
                    createHorizontalAd(
                        context = context,
                        ad = ad,
                        settings = adViewSettings
                    )
                }
            }
        } catch (e: Exception) {
            // The error code is chosen from the same adType as the dispatch, so a vertical failure
            // reports PDA_AD_VERTICAL_CREATION_FAILED and a horizontal one
            // PDA_AD_HORIZONTAL_CREATION_FAILED.
            val errorCode = when (adViewSettings.adType) {
                NativeAdStyle.Vertical -> "PDA_AD_VERTICAL_CREATION_FAILED"
                NativeAdStyle.Horizontal -> "PDA_AD_HORIZONTAL_CREATION_FAILED"
            }
            // With no callback set, the exception is swallowed and the caller sees only the null
            // result.
            adViewSettings.errorCallback?.onError(
                errorCode = errorCode,
                errorMessage = e.message ?: "Unknown error",
                error = e
            )
            null
        }
    }

    private fun createVerticalAd(
        context: Context,
        ad: Map<String, Any?>,
        settings: PDAAdSettings
    ): View {
        val adType = settings.adType
        val width = settings.width
        val height = settings.height
        // The fallback style is tied to the vertical builder rather than to settings.adType, and
        // adType still goes unchanged into the view.
        val style = settings.pdaAdCustomStyle ?: createDefaultStyle(NativeAdStyle.Vertical)
        val adLabelText = settings.adLabelText
        val adLabelAlignment = settings.adLabelAlignment
        val badgeView = settings.customBadgeView
        val attributeSet = settings.attributeSet
        val errorCallback = settings.errorCallback
        
        val verticalView = PDAAdVerticalView(
            context = context,
            adData = ad,
            adType = adType,
            adWidth = width,
            adHeight = height,
            pdaAdCustomStyle = style,
            adLabelText = adLabelText,
            adLabelAlignment = adLabelAlignment,
            customBadgeView = badgeView,
            attributeSet = attributeSet,
            errorCallback = errorCallback,
            config = config
        )
        // Exceptions from either the constructor or getView propagate to the catch in showAd.
        return verticalView.getView()
    }

    private fun createHorizontalAd(
        context: Context,
        ad: Map<String, Any?>,
        settings: PDAAdSettings
    ): View {
        val adType = settings.adType
        val width = settings.width
        val height = settings.height
        // This mirrors createVerticalAd, differing only in the fallback orientation and the view
        // class it builds.
        val style = settings.pdaAdCustomStyle ?: createDefaultStyle(NativeAdStyle.Horizontal)
        val adLabelText = settings.adLabelText
        val adLabelAlignment = settings.adLabelAlignment
        val badgeView = settings.customBadgeView
        val attributeSet = settings.attributeSet
        val errorCallback = settings.errorCallback
        
        val horizontalView = PDAAdHorizontalView(
            context = context,
            adData = ad,
            adType = adType,
            adWidth = width,
            adHeight = height,
            pdaAdCustomStyle = style,
            adLabelText = adLabelText,
            adLabelAlignment = adLabelAlignment,
            customBadgeView = badgeView,
            attributeSet = attributeSet,
            errorCallback = errorCallback,
            config = config
        )
        return horizontalView.getView()
    }

    companion object {
        private fun createDefaultStyle(adType: NativeAdStyle): PDAAdCustomStyle {
            // Built-in style used when the settings carry no custom style
            return when (adType) {
                // The vertical default pairs RecyclerView.VERTICAL with PDAProductStyle.Vertical
                // and NativeAdLayoutType.Medium. The last three constructor arguments are left
                // null.
                NativeAdStyle.Vertical -> {
                    PDAAdCustomStyle(
                        250,
                        250,
                        RecyclerView.VERTICAL,
                        PDAProductStyle.Vertical,
                        150,
                        150,
                        NativeAdLayoutType.Medium,
                        NativeAdCustomStyle(),
                        null,
                        null,
                        null
                    )
                }
                // The horizontal default pairs RecyclerView.HORIZONTAL with
                // PDAProductStyle.Horizontal and NativeAdLayoutType.Small. Each call constructs a
                // fresh NativeAdCustomStyle, so default styles are never shared between views.
                NativeAdStyle.Horizontal -> {
                    PDAAdCustomStyle(
                        350,
                        150,
                        RecyclerView.HORIZONTAL,
                        PDAProductStyle.Horizontal,
                        120,
                        160,
                        NativeAdLayoutType.Small,
                        NativeAdCustomStyle(),
                        null,
                        null,
                        null
                    )
                }
            }
        }
    }
}
