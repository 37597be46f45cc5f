/*
 * Tracks the carousel's impression the first time a pre-draw pass finds its layout half visible,
 * then unregisters itself and the attach-state listener held in preDrawRef, so the impression is
 * sent once.
 */
package ads.carousel

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import app.view.isHalfVisible
import ads.CarouselAd
import kotlin.jvm.internal.Ref

internal class CarouselImpressionPreDrawListener(
    private val layout: FrameLayout,
    private val carouselHost: CarouselAdLayout,
    private val carouselAd: CarouselAd,
    private val cliUbid: String,
    private val preDrawRef: Ref.ObjectRef<View.OnAttachStateChangeListener?>
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (layout.isHalfVisible()) {
            carouselHost.adTracker.trackImpression(carouselAd.uclid, cliUbid)
            layout.viewTreeObserver.removeOnPreDrawListener(this)
            preDrawRef.element?.let { listener -> layout.removeOnAttachStateChangeListener(listener) }
        }
        // Returning true lets every frame draw, visible or not.
        return true
    }
}
