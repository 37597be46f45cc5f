/*
 * Declares a BaseAdView subclass whose getView returns itself, while its private tracker getter
 * and its onDetachedFromWindow both throw NullPointerException on every call, so removing it from
 * a window throws.
 */
package com.ai.osmos.ads.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.core.AdConfig
import app.events2.VideoEventListener

class SliderAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    config: AdConfig
) : BaseAdView(context, attrs, config){

    private fun getPersistentAdTracker(): VideoEventListener {
        throw NullPointerException()
    }

    override fun onDetachedFromWindow() {
        throw NullPointerException()
    }

    fun getView(): View {
        return this
    }
}
