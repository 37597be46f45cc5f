/*
 * RecyclerView holder for a FrameLayout, with a PlayerView slot that starts null.
 */
package app.ads.render

import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

internal class VideoViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
    var playerView: PlayerView? = null
}
