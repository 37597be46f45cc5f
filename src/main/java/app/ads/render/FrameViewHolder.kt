/*
 * RecyclerView view holder that exposes its root FrameLayout as frame.
 */
package app.ads.render

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

internal class FrameViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
