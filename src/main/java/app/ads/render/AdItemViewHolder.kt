/*
 * Holds one product card's FrameLayout so adapters can replace its child views.
 */
package app.ads.render

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class AdItemViewHolder(val container: FrameLayout) :
    RecyclerView.ViewHolder(container)
