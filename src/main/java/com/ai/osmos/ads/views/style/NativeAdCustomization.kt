package com.ai.osmos.ads.views.style

import android.graphics.Color
import android.graphics.Typeface

/**
 * This generic style is larger, at 20f, than every field-specific default below.
 */
val DEFAULT_TEXT_STYLE = TextStyle(
    typeface = Typeface.DEFAULT,
    cta1TextColor = Color.BLACK,
    textSize = 20f
)
val defaultTitleStyle = TextStyle(
    typeface = Typeface.DEFAULT,
    cta1TextColor = Color.BLACK,
    textSize = 18f
)
val defaultSkuDescriptionStyle = TextStyle(
    typeface = Typeface.DEFAULT,
    cta1TextColor = 0xFFA9A9A9.toInt(),
    textSize = 14f
)
val defaultDeliveryDetailStyle = TextStyle(
    typeface = Typeface.DEFAULT,
    cta1TextColor = 0xFFA9A9A9.toInt(),
    textSize = 14f
)
val defaultOriginalPriceStyle = TextStyle(
    typeface = Typeface.DEFAULT,
    cta1TextColor = 0xFFA9A9A9.toInt(),
    textSize = 14f
)
/**
 * The discounted price is the only bold default, at 18f, matching the title size; the other detail
 * lines are 14f.
 */
val defaultDiscountedPriceStyle = TextStyle(
    typeface = Typeface.DEFAULT_BOLD,
    cta1TextColor = Color.BLACK,
    textSize = 18f
)
val defaultOfferStyle = TextStyle(
    typeface = Typeface.DEFAULT,
    cta1TextColor = 0xFF006400.toInt(),
    textSize = 14f
)
val defaultMembershipStyle = TextStyle(
    typeface = Typeface.DEFAULT,
    cta1TextColor = Color.BLACK,
    textSize = 14f
)
/**
 * The rating is the only default that sets a background, white text on the same dark green as the
 * offer text.
 */
val defaultRatingStyle = TextStyle(
    typeface = Typeface.DEFAULT,
    cta1TextColor = Color.WHITE,
    ctaBackgroundColor = 0xFF006400.toInt(),
    textSize = 14f
)
val defaultRatingCountStyle = TextStyle(
    typeface = Typeface.DEFAULT,
    cta1TextColor = 0xFFA9A9A9.toInt(),
    textSize = 14f
)
