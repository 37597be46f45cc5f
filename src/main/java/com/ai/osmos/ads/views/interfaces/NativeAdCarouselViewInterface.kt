/*
 * Sets what a native carousel ad view exposes: loading with a Context or an Activity, listener
 * setters for clicks, loads and item events, error-callback handling and its View.
 */
package com.ai.osmos.ads.views.interfaces

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.utils.error.ErrorCallback

interface NativeAdCarouselViewInterface {
    fun loadAd(adData: Map<String, Any?>, context: Context)
    fun loadAd(adData: Map<String, Any?>, activity: Activity)
    fun setAdClickListener(listener: (adData: Map<String, Any?>) -> Unit)
    fun setViewLoadListener(listener: (adData: Map<String, Any?>, cliUbid: String) -> Unit)
    fun setAdItemClickListener(listener: (adData: Map<String, Any?>?, event: Map<String, Any?>, status: String) -> Unit)
    fun setErrorCallback(callback: ErrorCallback?)
    /**
     * Offered alongside setErrorCallback, which itself accepts null.
     */
    fun clearErrorCallback()
    fun getView() : View

}
