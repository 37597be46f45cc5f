/*
 * Sets the contract for a horizontal PDA ad view: loading through a Context or an Activity, click
 * and load listeners, error-callback handling and its View, with no item-click listener.
 */
package com.ai.osmos.ads.views.interfaces

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.utils.error.ErrorCallback

interface PDAAdHorizontalViewInterface {
    fun loadAd(adData: Map<String, Any?>, context: Context)
    fun loadAd(adData: Map<String, Any?>, activity: Activity)
    fun setAdClickListener(listener: (adData: Map<String, Any?>) -> Unit)
    fun setViewLoadListener(listener: (adData: Map<String, Any?>, cliUbid: String) -> Unit)
    /**
     * Takes a nullable callback, and clearErrorCallback is also offered separately.
     */
    fun setErrorCallback(callback: ErrorCallback?)
    fun clearErrorCallback()
    fun getView(): View
}
