/*
 * Holds optional banner sizing, ad label text and alignment, layout attributes and an error
 * callback, with every field defaulting to null.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback

data class BannerAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
