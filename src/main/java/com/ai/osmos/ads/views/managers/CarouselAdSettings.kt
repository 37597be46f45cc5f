/*
 * Holds optional carousel options: overall size, per-element size, ad label text and alignment,
 * layout attributes and an error callback, all defaulting to null.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback

data class CarouselAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val elementWidth: Int? = null,
    val elementHeight: Int? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
