/*
 * Sets horizontal gaps between RecyclerView items: full spacing at both outer edges and half
 * spacing on each inner side.
 */
package app.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)

        // With spacing 16, the first item gets 16 on the left and 8 on the right, so neighbours
        // sit 16 apart.
        val left = if (position == 0) spacing else spacing / 2
        val right = if (position == state.itemCount - 1) spacing else spacing / 2

        outRect.left = left
        outRect.right = right
    }
}
