/*
 * Before each draw, once isHalfVisible() holds for the image view, tracks an impression for the
 * ad's uclid and cliUbid, then removes itself and the paired attach-state listener, so one
 * registration tracks at most one impression.
 */
package ads.carousel

import ads.ImageAd
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import app.view.isHalfVisible
import kotlin.jvm.internal.Ref

/**
 * Tracks the ad impression on pre-draw once the view passes the visibility check, then unregisters itself.
 */
internal class ImpressionOnPreDrawListener(
    private val imageView: ImageView,
    private val owner: ImageAdLoader,
    private val adData: ImageAd,
    private val cliUbid: String?,
    private val pendingListener: Ref.ObjectRef<View.OnAttachStateChangeListener?>,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (imageView.isHalfVisible()) {
            val uclid = adData.uclid
            owner.adTracker.trackImpression(uclid, cliUbid)
            imageView.viewTreeObserver.removeOnPreDrawListener(this)
            pendingListener.element?.let {
                imageView.removeOnAttachStateChangeListener(it)
            }
        }
        // Returning true lets every draw go ahead, visible or not.
        return true
    }
}
