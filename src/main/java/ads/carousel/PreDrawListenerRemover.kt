/*
 * A predicate for removeAll over map entries: it detaches each entry's pre-draw listener from its
 * view and returns true, so every visited entry is removed.
 */
package ads.carousel

import android.view.ViewTreeObserver
import android.widget.FrameLayout

class PreDrawListenerRemover : (MutableMap.MutableEntry<FrameLayout, ViewTreeObserver.OnPreDrawListener>) -> Boolean {
    override fun invoke(entry: MutableMap.MutableEntry<FrameLayout, ViewTreeObserver.OnPreDrawListener>) = true.apply {
        entry.key.viewTreeObserver?.removeOnPreDrawListener(entry.value)
    }
    companion object {
        val instance = PreDrawListenerRemover()
    }
}
