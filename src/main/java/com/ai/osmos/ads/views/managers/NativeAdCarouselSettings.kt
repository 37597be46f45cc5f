/*
 * Groups the inputs for a native ad carousel. Only adType and width are required. Style, custom
 * CTA and badge views, attributes and the error callback are optional and default to null.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import android.view.View

import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback

data class NativeAdCarouselSettings(
    val adType: NativeAdStyle,
    val width: Int,
    val height: Int? = null,
    val elementWidth: Int? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val customStyle: NativeAdCustomStyle? = null,
    val customCtaView: View? = null,
    val customBadgeView: View? = null,
    val attributeSet: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
);
