/*
 * First and last items get the full spacing at their outer edge and all other sides get half, so
 * with spacing 16 neighbours sit 8+8 apart.
 */
package ads.carousel

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        val pos = parent.getChildAdapterPosition(view)
        outRect.left = if (pos == 0) spacing else spacing / 2
        outRect.right = if (pos == state.itemCount - 1) spacing else spacing / 2
    }
}
