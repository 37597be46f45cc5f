/*
 * Drops the pre-draw impression listener held in holderRef when the layout detaches from the
 * window, so it cannot fire afterwards, then unregisters itself; attaching does nothing.
 */
package ads.carousel

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class PreDrawCleanupListener(
    private val holderRef: Ref.ObjectRef<CarouselImpressionPreDrawListener?>,
    private val layout: FrameLayout
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit
    override fun onViewDetachedFromWindow(v: View) {
        holderRef.element?.let { listener -> layout.viewTreeObserver.removeOnPreDrawListener(listener) }
        layout.removeOnAttachStateChangeListener(this)
    }
}
