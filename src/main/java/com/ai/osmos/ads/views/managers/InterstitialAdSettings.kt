/*
 * Holds optional interstitial options: size, alignment, AdCoordinates placement, ad label text and
 * alignment, layout attributes and an error callback, with every field defaulting to null.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback
import app.ads.render.AdCoordinates

data class InterstitialAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val alignment: Int? = null,
    val coordinates: AdCoordinates? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
