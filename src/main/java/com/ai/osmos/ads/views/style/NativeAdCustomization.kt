/*
 * Top-level TextStyle defaults, one per native ad text slot, used by NativeAdCustomStyle as
 * constructor defaults; being vals built once, every style that keeps a default shares the same
 * instance.
 */
package com.ai.osmos.ads.views.style

import android.graphics.Color
import android.graphics.Typeface

val DEFAULT_TEXT_STYLE = TextStyle(
    font = Typeface.DEFAULT,
    color = Color.BLACK,
    textSizeSp = 20f
)
val defaultTitleStyle = TextStyle(
    font = Typeface.DEFAULT,
    color = Color.BLACK,
    textSizeSp = 18f
)
/**
 * Literals starting 0xFF exceed Int range, so Kotlin types them as Long; toInt() keeps the bits,
 * giving an opaque ARGB color int.
 */
val defaultSkuDescriptionStyle = TextStyle(
    font = Typeface.DEFAULT,
    color = 0xFFA9A9A9.toInt(),
    textSizeSp = 14f
)
val defaultDeliveryDetailStyle = TextStyle(
    font = Typeface.DEFAULT,
    color = 0xFFA9A9A9.toInt(),
    textSizeSp = 14f
)
val defaultOriginalPriceStyle = TextStyle(
    font = Typeface.DEFAULT,
    color = 0xFFA9A9A9.toInt(),
    textSizeSp = 14f
)
val defaultDiscountedPriceStyle = TextStyle(
    font = Typeface.DEFAULT_BOLD,
    color = Color.BLACK,
    textSizeSp = 18f
)
val defaultOfferStyle = TextStyle(
    font = Typeface.DEFAULT,
    color = 0xFF006400.toInt(),
    textSizeSp = 14f
)
val defaultMembershipStyle = TextStyle(
    font = Typeface.DEFAULT,
    color = Color.BLACK,
    textSizeSp = 14f
)
/**
 * Only the rating style sets backgroundColor here; every other default leaves it unset.
 */
val defaultRatingStyle = TextStyle(
    font = Typeface.DEFAULT,
    color = Color.WHITE,
    backgroundColor = 0xFF006400.toInt(),
    textSizeSp = 14f
)
val defaultRatingCountStyle = TextStyle(
    font = Typeface.DEFAULT,
    color = 0xFFA9A9A9.toInt(),
    textSizeSp = 14f
)
