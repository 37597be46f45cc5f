/*
 * Builds the small views of an ad overlay and tracks which carousel item is centred. The overlay
 * views are icon buttons, a label and the frame that stacks them. A scroll handler calls
 * updateCenteredItem, which measures child positions. Only when the centred adapter position
 * changes does it pause the previous VideoViewHolder's player, recolour the labels and pass the
 * new item to playItemAt. The remembered position per RecyclerView is the only shared state.
 */
package app.view

import ads.carousel.VideoPlayerManager
import ads.nativeview.DimensionUtils
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.render.VideoViewHolder
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Keeps the last centred position per RecyclerView, so each carousel starts with no item focused.
 */
object AdViewFactory {
    /**
     * Makes a square button of size pixels with no left margin, its icon tinted black on a white
     * circle with a 3-pixel black ring. A null onClick leaves the button clickable but doing
     * nothing.
     */
    fun createIconButton(
        context: Context,
        iconRes: Int,
        size: Int,
        gravity: Int,
        topMargin: Int = 0,
        rightMargin: Int,
        bottomMargin: Int = 0,
        onClick: (() -> Unit)?
    ): ImageButton {
        return ImageButton(context).apply {
            layoutParams =
                FrameLayout.LayoutParams(size, size).apply {
                    this.gravity = gravity
                    setMargins(0, topMargin, rightMargin, bottomMargin)
                }

            setImageResource(iconRes)
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER

            background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setStroke(3, Color.BLACK)
                    setColor(Color.WHITE)
                }

            setOnClickListener { onClick?.invoke() }
        }
    }

    /**
     * Any fractional pixel from the dip conversion is dropped by toInt.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        DimensionUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, dp).toInt()

    fun createOverlayLayout(
        context: Context,
        label: String,
        labelGravity: Int?,
        width: Int,
        height: Int,
        image: ImageView?,
        button: FrameLayout?,
        isSingleAd: Boolean?
    ): FrameLayout {
        // Only isSingleAd == true uses the given width; false or null fills the parent.
        val finalWidth = if (isSingleAd == true) width else ViewGroup.LayoutParams.MATCH_PARENT

        // Children are added as image, button, label, so the label draws on top of the others.
        return FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(finalWidth, height)
            image?.let { addView(it) }
            button?.let { addView(it) }
            addView(createLabel(context, label, labelGravity))
        }
    }

    fun createLabel(context: Context, label: String, gravity: Int?): TextView =
        TextView(context).apply {
            this.text = label
            setTextColor(Color.WHITE)
            textSize = 14f
            setBackgroundColor(Color.parseColor("#66808080"))
            setPadding(5, 5, 5, 5)
            // Padding and margins are raw pixels, not dp. A null or CENTER gravity falls back to
            // top-start, so the label is never centred.
            layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    if (gravity == null || gravity == Gravity.CENTER) Gravity.TOP or Gravity.START
                    else gravity
                )
                    .apply { setMargins(5, 5, 5, 5) }
        }


    /**
     * Last centred adapter position of each RecyclerView; a RecyclerView missing here (-1) has no
     * item focused yet. Weak keys let a dropped carousel go.
     */
    private val lastCenterPositions = WeakHashMap<RecyclerView, Int>()

    /**
     * Finds the child whose horizontal centre is nearest the RecyclerView's centre; because the
     * test is a strict <, a tie keeps the earlier child. For example, width 1000 gives centre 500,
     * and children centred at 300 and 650 lie 200 and 150 away, so the second wins.
     */
    fun updateCenteredItem(
        recyclerView: RecyclerView,
        videoLoader: VideoPlayerManager,
        labelContainer: LinearLayout?
    ) {
        val recyclerCenterX = recyclerView.width / 2

        var closestPosition = -1
        var minDistance = Int.MAX_VALUE

        for (i in 0 until recyclerView.childCount) {
            if (recyclerView.childCount == 0) return
            val view = recyclerView.getChildAt(i)
            val viewCenterX = view.left + view.width / 2
            val distance = abs(viewCenterX - recyclerCenterX)


            if (distance < minDistance) {
                minDistance = distance
                // A child that is being removed can report NO_POSITION (-1) here.
                closestPosition = recyclerView.getChildAdapterPosition(view)
            }
        }

        var lastCenterPosition = lastCenterPositions[recyclerView] ?: -1

        // If the closest view is new, update focus and labels
        if (closestPosition != lastCenterPosition) {
            // Pause the last focused player
            val lastHolder =
                recyclerView.findViewHolderForAdapterPosition(lastCenterPosition)
                    // The as? cast leaves lastHolder null when that position has no
                    // VideoViewHolder on screen, and then nothing is paused.
                    as? VideoViewHolder
            lastHolder?.playerView?.player?.playWhenReady = false

            lastCenterPosition = closestPosition
            // Stored before playback starts, so a repeat call with the same centre does nothing.
            lastCenterPositions[recyclerView] = closestPosition

            // Update label highlights; a caller without labels skips this step
            for (i in 0 until (labelContainer?.childCount ?: 0)) {
                // Label index i is matched against the adapter position, so labels must sit in the
                // container in item order, one per item.
                val label = labelContainer?.getChildAt(i) as? TextView
                label?.setTextColor(
                    if (i == lastCenterPosition) Color.WHITE else Color.GRAY
                )
            }

            // Start the video for the new focused item
            playItemAt(recyclerView, lastCenterPosition, videoLoader)
        }
    }

    // Helper to start video
    fun playItemAt(
        recyclerView: RecyclerView,
        position: Int,
        videoLoader: VideoPlayerManager
    ) {
        // Null when the position is not laid out or its holder is not a VideoViewHolder; then
        // nothing plays.
        val holder =
            recyclerView.findViewHolderForAdapterPosition(position) as? VideoViewHolder
        // Playback waits for the frame's next message-queue turn rather than running inside the
        // scroll callback.
        holder?.frame?.post {
            holder.playerView?.let { videoLoader.playExclusively(it) }
        }
    }
}

/** `16.dp(context)`: [AdViewFactory.dpToPx] as the PIP view writes it. */
fun Int.dp(context: Context): Int = AdViewFactory.dpToPx(context, this)
