/*
 * Keeps the dot indicators in step with the ad list: on each scroll it takes the first fully
 * visible item, stores it as the adapter's selectedPosition and recolors every dot, white for that
 * index and gray for the rest.
 */
package app.layout

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DotIndicatorScrollListener(
    private val adapter: NativeAdAdapter
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val firstCompleteVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()

        // NO_POSITION comes back when no item is fully visible, so the previous highlight stays.
        if (firstCompleteVisibleItem == RecyclerView.NO_POSITION) {
            return
        }

        // Dots are recolored only when the index changes; a move from 0 to 1 turns dot 1 white and
        // dot 0 gray.
        if (firstCompleteVisibleItem != adapter.selectedPosition) {
            adapter.selectedPosition = firstCompleteVisibleItem
            for (i in 0 until adapter.dotIndicatorContainer.childCount) {
                (adapter.dotIndicatorContainer.getChildAt(i) as? TextView)?.setTextColor(
                    if (i == adapter.selectedPosition) Color.WHITE
                    else Color.GRAY
                )
            }
        }
    }
}
