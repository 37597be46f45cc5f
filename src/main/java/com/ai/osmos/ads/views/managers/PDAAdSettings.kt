package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import android.view.View

import com.ai.osmos.ads.views.style.PDAAdCustomStyle
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Consolidated settings for PDA native ad view creation.
 *
 * This data class groups configuration options for PDA ads,
 * similar to [NativeAdSettings].
 *
 * @property adType The type of native ad layout (VERTICAL or HORIZONTAL)
 * @property width Width of the ad view
 * @property height Optional height of the ad view
 * @property pdaAdCustomStyle Optional styling for PDA ad
 * @property adLabelText Optional custom text for the ad label badge
 * @property adLabelAlignment Optional gravity for positioning the ad label badge
 * @property customBadgeView Optional custom ad label/badge view to use instead of default
 * @property attributeSet Optional attributes from XML (when used via custom View)
 * @property errorCallback Optional callback for error handling
 */
data class PDAAdSettings(
    val adType: NativeAdStyle,
    val width: Int,
    val height: Int? = null,
    val pdaAdCustomStyle: PDAAdCustomStyle? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val customBadgeView: View? = null,
    val attributeSet: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
