/*
 * Holds the optional inputs for a PIP ad. Every field defaults to null and is forwarded unchanged
 * to PIPAdView.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback
import app.ads.render.AdCoordinates

data class PIPAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val coordinates: AdCoordinates? = null,
    val adLabelText: String? = null,
    val adLabelAlignment: Int? = null,
    val attributeSet: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
