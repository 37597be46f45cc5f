/*
 * Feeds a RecyclerView with separate MultiAd items, each carrying its own tracking fields, size
 * and cliUbid, and binds each as a video or image in an empty FrameLayout holder. Unlike the
 * carousel adapter, every item tracks its own impression through the player or the image loader.
 * onItemBound reports each item on every bind. Sizes come straight from the item, capped by
 * maxWidth and maxHeight. The host's player binder releases players when video holders are
 * recycled.
 */
package ads.carousel

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import ads.AdContent
import ads.ImageAd
import ads.MultiAd
import ads.VideoAd
import app.ads.render.FrameViewHolder
import app.ads.render.VideoViewHolder
import app.view.AdViewFactory
import app.view.toElementMap

/**
 * onItemClick receives only the clicked ad's element map; onItemBound receives the item's element
 * map and its cliUbid as a string.
 */
internal class ListAdAdapter(
    private val carouselHost: CarouselAdLayout,
    val context: Context,
    private val items: List<MultiAd>,
    private val maxWidth: Int,
    private val maxHeight: Int,
    private val isPx: Boolean,
    private val badgeText: String?,
    private val badgeStyle: Int?,
    private val onItemClick: ((Map<String, Any?>) -> Unit)?,
    private val onItemBound: ((Map<String, Any?>, String) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for items whose element type is "video" in any letter case; all others use 0 and a
     * FrameViewHolder.
     */
    private val videoViewType = 1

    override fun getItemViewType(position: Int) =
        if (items[position].elements.type.equals("video", ignoreCase = true)) videoViewType else 0

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Content is built per bind, so holders start empty.
        val container = FrameLayout(context)
        return if (viewType == videoViewType) {
            VideoViewHolder(container)
        } else {
            FrameViewHolder(container)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Releases the PlayerView stored at bind back to the host's player binder before the
        // holder is reused.
        when (holder) {
            is VideoViewHolder -> carouselHost.playerBinder.releasePlayerView(holder.playerView)
        }
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val width = minOf(item.elements.width, maxWidth)
        // Example: an item 400 dp wide with maxWidth 320 gets 320; at density 3.0 widthPx below is
        // 960.
        val height = minOf(item.elements.height, maxHeight)

        val widthPx = (width * context.resources.displayMetrics.density).toInt()
        val heightPx = (height * context.resources.displayMetrics.density).toInt()

        // Runs on every bind, so an item scrolled out and back in is reported again.
        onItemBound?.invoke(item.toElementMap(), item.cliUbid.toString())

        when (holder) {
            is VideoViewHolder -> {
                // Clears the previous bind's views from the reused holder.
                holder.frame.removeAllViews()
                // AdContent takes height before width, here in dp.
                val ad = AdContent(item.elements.value, height, width, item.elements.type, item.elements.destinationUrl)
                val videoAd = VideoAd(
                    item.clientId,
                    item.adUnit,
                    item.rank,
                    item.clickTrackingUrl,
                    item.impressionTrackingUrl,
                    item.uclid,
                    item.crt,
                    ad,
                    null,
                    item.cliUbid
                )
                // The player tracks this item's impression here, unlike in the carousel adapter.
                val player = carouselHost.playerBinder.createSizedPlayerLayout(
                    context = context,
                    videoAd = videoAd,
                    widthDp = width,
                    heightDp = height,
                    cliUbid = "${item.cliUbid}-${position}",
                    impressionTracked = false
                )
                // Assumes the first child is the PlayerView (the cast throws otherwise) and stores
                // it for onViewRecycled.
                val playerView = player.getChildAt(0) as PlayerView
                holder.playerView = playerView

                holder.frame.setOnClickListener {
                    // Clicks report the video ad's element map and are tracked with the item's own
                    // uclid and cliUbid, skipped when that cliUbid is null.
                    onItemClick?.invoke(videoAd.toElementMap())
                    videoAd.cliUbid?.let { it1 -> carouselHost.adTracker.trackClick(videoAd.uclid, it1) }
                }

                if (!badgeText.isNullOrEmpty()) {
                    // The overlay takes the player as its button argument and its size from the
                    // player's layout params; only the overlay is added to the frame.
                    val overlay = AdViewFactory.createOverlayLayout(
                        context = context,
                        label = badgeText,
                        labelGravity = badgeStyle,
                        width = player.layoutParams.width,
                        height = player.layoutParams.height,
                        image = null,
                        button = player,
                        isSingleAd = false
                    )
                    holder.frame.addView(
                        overlay,
                        FrameLayout.LayoutParams(widthPx, heightPx)
                    )
                } else {
                    holder.frame.addView(
                        player,
                        FrameLayout.LayoutParams(widthPx, heightPx)
                    )
                }
            }
            is FrameViewHolder -> {
                holder.frame.removeAllViews()
                // The item's cliUbid also gets a position suffix for the loader, e.g. "u1" at
                // position 4 becomes "u1-4".
                val cliUbid = item.cliUbid
                val imageAd = ImageAd(
                    item.clientId,
                    item.adUnit,
                    item.rank,
                    item.clickTrackingUrl,
                    item.impressionTrackingUrl,
                    item.uclid,
                    item.crt,
                    AdContent(item.elements.value, height, width, item.elements.type, item.elements.destinationUrl),
                    cliUbid = cliUbid
                )
                // Built from the dp sizes and isPx; the frame slot below uses the pixel sizes.
                val imageView = ImageAdLoader.createImageView(context, width, height, isPx)
                // The false argument makes the loader track this item's impression and take its
                // clicks (the image view's own listener wins over the container's), so the host's
                // click listener is handed to it too.
                carouselHost.imageLoader.loadImageAd(imageAd, imageView, "$cliUbid-$position", false, onItemClick)

                holder.frame.setOnClickListener {
                    onItemClick?.invoke(imageAd.toElementMap())
                    imageAd.cliUbid?.let { it1 -> carouselHost.adTracker.trackClick(imageAd.uclid, it1) }
                }

                if (!badgeText.isNullOrEmpty()) {
                    // The image view goes in as the image argument, with no button.
                    val overlay = AdViewFactory.createOverlayLayout(
                        context = context,
                        label = badgeText,
                        labelGravity = badgeStyle,
                        width = imageView.layoutParams.width,
                        height = imageView.layoutParams.height,
                        image = imageView,
                        button = null,
                        isSingleAd = false
                    )
                    holder.frame.addView(
                        overlay,
                        FrameLayout.LayoutParams(widthPx, heightPx)
                    )
                } else {
                    holder.frame.addView(
                        imageView,
                        FrameLayout.LayoutParams(widthPx, heightPx)
                    )
                }
            }
        }
    }
}
