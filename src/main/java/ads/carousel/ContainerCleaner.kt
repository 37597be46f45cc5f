/*
 * Empties a FrameLayout and clears its click listener, returning true so removeAll drops every
 * container it cleans.
 */
package ads.carousel

import android.widget.FrameLayout

class ContainerCleaner : (FrameLayout) -> Boolean {
    override fun invoke(container: FrameLayout) = true.apply {
        container.removeAllViews()
        container.setOnClickListener(null)
    }
    companion object {
        val instance = ContainerCleaner()
    }
}
