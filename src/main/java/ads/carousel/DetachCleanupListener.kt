/*
 * When the image view leaves its window, unregisters the impression pre-draw listener held in the
 * shared reference, then unregisters itself so this cleanup runs once.
 */
package ads.carousel

import android.view.View
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/**
 * Removes the pending impression pre-draw listener if the view is detached.
 */
internal class DetachCleanupListener(
    private val listenerRef: Ref.ObjectRef<ImpressionOnPreDrawListener?>,
    private val imageView: ImageView,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // no-op
    }

    override fun onViewDetachedFromWindow(v: View) {
        // The reference may still be empty at detach; then only this listener is removed.
        listenerRef.element?.let { listener ->
            imageView.viewTreeObserver.removeOnPreDrawListener(listener)
        }
        imageView.removeOnAttachStateChangeListener(this)
    }
}
