/*
 * Bundles the text styles and media, call-to-action and layout settings for a native ad; each text
 * style defaults to its matching top-level constant, so callers override only what they change.
 */
package com.ai.osmos.ads.views.style

import com.ai.osmos.models.enums.NativeAdLayoutType

/**
 * The style fields are nullable, so passing null explicitly drops the default rather than keeping
 * it; media size and CTA fields start null and adType starts Small.
 */
data class NativeAdCustomStyle(
    val titleTextStyle: TextStyle? = defaultTitleStyle,
    val skuDescriptionTextStyle: TextStyle? = defaultSkuDescriptionStyle,
    val deliveryDetailTextStyle: TextStyle? = defaultDeliveryDetailStyle,
    val originalPriceTextStyle: TextStyle? = defaultOriginalPriceStyle,
    val discountedPriceTextStyle: TextStyle? = defaultDiscountedPriceStyle,
    val offerTextStyle: TextStyle? = defaultOfferStyle,
    val membershipPriceTextStyle: TextStyle? = defaultMembershipStyle,
    val ratingTextStyle: TextStyle? = defaultRatingStyle,
    val ratingCountTextStyle: TextStyle? = defaultRatingCountStyle,

    val mediaHeight: Int? = null,
    val mediaWidth: Int? = null,
    val ctaTitle: String? = null,
    val ctaAction: (() -> Unit)? = null,
    val adType: NativeAdLayoutType = NativeAdLayoutType.Small
)
