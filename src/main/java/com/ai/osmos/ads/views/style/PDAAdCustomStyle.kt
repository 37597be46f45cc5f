/*
 * Bundles the sizing, layout, styling and callback options for a PDA ad view into one value, and
 * provides a default instance. Size fields may be null, but scroll direction, product style,
 * native layout type and native style have no default, so callers must pass them.
 */
package com.ai.osmos.ads.views.style

import android.view.View
import ads.NativeAd
import androidx.recyclerview.widget.LinearLayoutManager
import com.ai.osmos.ads.views.PDAProductStyle
import com.ai.osmos.models.enums.NativeAdLayoutType

data class PDAAdCustomStyle (
    val bannerWidth : Int? = null,
    val bannerHeight : Int? = null,
    val productScrollDirection : Int,
    val pdaProductStyle : PDAProductStyle,
    val nativeAdWidth : Int? = null,
    val nativeAdHeight : Int? = null,
    val nativeAdLayoutType: NativeAdLayoutType,
    val nativeStyle : NativeAdCustomStyle,
    val ctaButton : View?,
    val nativeAdViewLoad: ((NativeAd) -> Void?)?,
    val nativeAdClicked: ((NativeAd) -> Void?)?
)

/**
 * Pairs a horizontal list scroll with the horizontal product style, and leaves the CTA view and
 * both callbacks unset.
 */
val defaultPDAAdCustomStyle =
    PDAAdCustomStyle(
        bannerWidth = 250,
        bannerHeight = 250,
        productScrollDirection = LinearLayoutManager.HORIZONTAL,
        pdaProductStyle = PDAProductStyle.Horizontal,
        nativeAdWidth = 150,
        nativeAdHeight = 150,
        nativeAdLayoutType = NativeAdLayoutType.Medium,
        nativeStyle = NativeAdCustomStyle(),
        ctaButton = null,
        nativeAdViewLoad = null,
        nativeAdClicked = null
    )
