/*
 * Groups optional font, colors and text size in sp, each defaulting to null.
 */
package com.ai.osmos.ads.views.style

import android.graphics.Typeface

data class TextStyle(
    val font: Typeface? = null,
    val color: Int? = null,
    val backgroundColor: Int? = null,
    val textSizeSp: Float? = null
)
