package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import android.view.View

import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Consolidated settings for native ad view creation.
 * 
 * This data class groups all configuration options for NativeAdViewManager.showAd().
 * 
 * All fields are optional and default to null:
 * - adType: null (but either adType or contentView must be provided)
 * - width: null (required for standard layouts: vertical/horizontal)
 * - contentView: null (if provided, uses custom layout; adType is ignored)
 * - customStyle: null
 * - customCtaView: null
 * - customBadgeView: null
 * - attributeSet: null
 * - errorCallback: null (optional)
 * 
 * Note: Either adType or contentView must be provided.
 * If contentView is provided, it takes precedence and uses custom layout.
 * If contentView is null, adType is required and standard layouts are used.
 * 
 * Example usage:
 * ```kotlin
 * // Standard vertical layout
 * val standardSettings = NativeAdSettings(
 *     adType = NativeAdStyle.Vertical,
 *     width = 300,
 *     height = 250
 * )
 * 
 * // Custom layout
 * val customSettings = NativeAdSettings(
 *     contentView = myCustomView
 * )
 * ```
 * 
 * @property adType The type of native ad layout (VERTICAL or HORIZONTAL).
 *                  Required if contentView is null. Ignored if contentView is provided.
 * @property width Width of the ad view.
 *                 Required for standard layouts (adType-based).
 *                 Ignored if contentView is provided.
 * @property height Optional height of the ad view.
 *                  Ignored if contentView is provided.
 * @property adLabelText Optional custom text for the ad label badge.
 *                       Ignored if contentView is provided.
 * @property adLabelAlignment Optional gravity for positioning the ad label badge.
 *                            Ignored if contentView is provided.
 * @property customStyle Optional custom styling for the native ad view.
 *                       Ignored if contentView is provided.
 * @property customCtaView Optional custom CTA button view.
 *                         Ignored if contentView is provided.
 * @property customBadgeView Optional custom ad badge view.
 *                           Ignored if contentView is provided.
 * @property contentView Optional custom view to use as the native ad layout.
 *                       If provided, adType is ignored and custom layout is used.
 * @property attributeSet Optional attributes from XML (when used via custom View)
 * @property errorCallback Optional callback for error handling
 */
data class NativeAdSettings(
    val adType: NativeAdStyle? = null,
    val width: Int? = null,
    val height: Int? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val customStyle: NativeAdCustomStyle? = null,
    val customCtaView: View? = null,
    val customBadgeView: View? = null,
    val contentView: View? = null,
    val attributeSet: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
