package com.ai.osmos.ads.views

import android.view.View
import app.events2.VideoEventListener

/**
 * Calling onDetachedFromWindow or getPersistentAdTracker on this view always throws a
 * NullPointerException.
 */
class SliderAdView @JvmOverloads constructor(
) : BaseAdView(){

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
