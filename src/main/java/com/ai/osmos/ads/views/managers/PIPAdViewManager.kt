/*
 * Builds a PIPAdView for an Activity from ad data and PIPAdSettings, passing every settings field
 * and the manager's AdConfig through unchanged, and returns its view. Exceptions thrown while
 * constructing the view or calling getView are reported to the optional error callback as
 * PIP_CREATION_FAILED. In that case showAd returns null, so callers must handle a missing view.
 */
package com.ai.osmos.ads.views.managers

import android.app.Activity
import android.view.View
import com.ai.osmos.ads.views.PIPAdView
import com.ai.osmos.core.AdConfig

class PIPAdViewManager(private val config: AdConfig) {

    fun showAd(activity: Activity, ad: Map<String, Any?>, adViewSettings: PIPAdSettings): View? {
        return try {
            val pipAdView =
                PIPAdView(
                    activity = activity,
                    adData = ad,
                    adWidth = adViewSettings.width,
                    adHeight = adViewSettings.height,
                    coordinates = adViewSettings.coordinates,
                    adLabelText = adViewSettings.adLabelText,
                    adLabelAlignment = adViewSettings.adLabelAlignment,
                    attributeSet = adViewSettings.attributeSet,
                    errorCallback = adViewSettings.errorCallback,
                    config = config
                )
            pipAdView.getView()
        } catch (e: Exception) {
            // Without a callback, the failure is visible only as the null return.
            adViewSettings.errorCallback?.onError(
                errorCode = "PIP_CREATION_FAILED",
                errorMessage = e.message ?: "Unknown error",
                error = e
            )
            null
        }
    }
}
