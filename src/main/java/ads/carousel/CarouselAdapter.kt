/*
 * Feeds a RecyclerView carousel built from one CarouselAd, binding each CarouselAdElement as a
 * video or image item inside an empty FrameLayout holder. Every item reuses the carousel's client,
 * unit, rank, tracking URLs and uclid, and adds its own media, destination and a position-suffixed
 * cliUbid. Per-item impression tracking is switched off because the carousel counts one impression
 * for the whole set. The host supplies the player binder, image loader and tracker, and is told
 * once, through onFirstItemShown, when position 0 is first bound.
 */
package ads.carousel

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import ads.AdContent
import ads.CarouselAd
import ads.CarouselAdElement
import ads.ImageAd
import ads.VideoAd
import app.ads.render.CarouselViewLoadForwarder
import app.ads.render.FrameViewHolder
import app.ads.render.VideoViewHolder
import app.view.AdViewFactory
import app.view.toElementMap

internal class CarouselAdapter(
    private val carouselHost: CarouselAdLayout,
    private val context: Context,
    private val items: ArrayList<CarouselAdElement>,
    private val carouselAd: CarouselAd,
    private val cliUbid: String,
    private val preferredWidth: Int?,
    private val preferredHeight: Int?,
    private val maxWidth: Int,
    private val maxHeight: Int,
    private val defaultWidth: Int,
    private val defaultHeight: Int,
    private val isPx: Boolean,
    private val badgeText: String?,
    private val badgeStyle: Int?,
    private val onItemClick: ((Map<String, Any?>?, Map<String, Any?>, String) -> Unit)?,
    private val onFirstItemShown: CarouselViewLoadForwarder?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for items whose media type is "video" in any letter case; every other type, images
     * included, uses 0 and a FrameViewHolder.
     */
    private val videoViewType = 1

    /**
     * Cleared the first time position 0 is bound, so onFirstItemShown fires at most once per
     * adapter instance.
     */
    private var firstBind = true

    override fun getItemViewType(position: Int) =
        if (items[position].media.type.equals("video", ignoreCase = true)) videoViewType else 0

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Holders start as an empty FrameLayout; all content is built and added in
        // onBindViewHolder.
        val container = FrameLayout(context)
        return if (viewType == videoViewType) {
            VideoViewHolder(container)
        } else {
            FrameViewHolder(container)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Video holders hand the PlayerView stored at bind back to the host's player binder before
        // the holder is reused.
        when (holder) {
            is VideoViewHolder -> carouselHost.playerBinder.releasePlayerView(holder.playerView)
        }
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val media = item.media
        // Cap dimensions at Ad Unit's max_height and max_width
        val width = minOf(preferredWidth ?: defaultWidth, maxWidth)
        // Example: preferredHeight null, defaultHeight 250 and maxHeight 200 give 200 dp; on a
        // density-2.0 screen heightPx below is 400.
        val height = minOf(preferredHeight ?: defaultHeight, maxHeight)

        // Convert dp width/height to pixels
        val widthPx = (width * context.resources.displayMetrics.density).toInt()
        // toInt truncates, so 101 dp at density 1.5 gives 151 px, not 152.
        val heightPx = (height * context.resources.displayMetrics.density).toInt()
        when {
            holder is VideoViewHolder -> {
                holder.frame.removeAllViews()
                // AdContent takes height before width, here in dp; the tracking fields all come
                // from the carousel ad, the media and destination from the item.
                val newVideo = VideoAd(
                    carouselAd.clientId,
                    carouselAd.adUnit,
                    carouselAd.rank,
                    carouselAd.clickTrackingUrl,
                    carouselAd.impressionTrackingUrl,
                    carouselAd.uclid,
                    carouselAd.crt,
                    AdContent(media.value, height, width, media.type, item.destinationUrl),
                    null,
                    cliUbid
                )

                // Each item gets its own suffixed cliUbid, e.g. "abc" at position 2 becomes
                // "abc-2".
                val player = carouselHost.playerBinder.createSizedPlayerLayout(
                    context = context,
                    videoAd = newVideo,
                    widthDp = width,
                    heightDp = height,
                    cliUbid = "$cliUbid-$position",
                    impressionTracked = true // The carousel tracks one impression for all its items
                )
                // The cast assumes the player layout's first child is its PlayerView and throws
                // ClassCastException otherwise; storing it lets onViewRecycled release it.
                val playerView = player.getChildAt(0) as PlayerView
                holder.playerView = playerView

                // Set click listener on container for video ads
                holder.frame.setOnClickListener {
                    // The callback gets the carousel's map, this item's map from toMap and the
                    // destination URL as a string.
                    onItemClick?.invoke(carouselAd.toElementMap(), item.toMap(), newVideo.elements.destinationUrl.toString())
                    // The click is tracked with the ad's uclid and the unsuffixed cliUbid, and
                    // skipped when that cliUbid is null.
                    newVideo.cliUbid?.let { it1 -> carouselHost.adTracker.trackClick(newVideo.uclid, it1) }
                }

                // Add badge overlay if provided (badge gets pixel dimensions)
                if (!badgeText.isNullOrEmpty()) {
                    // The overlay is sized from the player's own layout params and holds the
                    // player as its button argument, so only the overlay is added to the frame.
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

                    // Overlay is added at the item's pixel size
                    holder.frame.addView(
                        overlay,
                        FrameLayout.LayoutParams(widthPx, heightPx)
                    )
                } else {
                    // Add player directly at the item's pixel size
                    holder.frame.addView(
                        player,
                        FrameLayout.LayoutParams(widthPx, heightPx)
                    )
                }
            }
            holder is FrameViewHolder -> {
                holder.frame.removeAllViews()
                val newImage = ImageAd(
                    carouselAd.clientId,
                    carouselAd.adUnit,
                    carouselAd.rank,
                    carouselAd.clickTrackingUrl,
                    carouselAd.impressionTrackingUrl,
                    carouselAd.uclid,
                    carouselAd.crt,
                    AdContent(media.value, heightPx, widthPx, media.type, item.destinationUrl),
                    cliUbid = cliUbid
                )
                val imageView = ImageAdLoader.createImageView(context, width, height, isPx)
                carouselHost.imageLoader.loadImageAd(
                    newImage,
                    imageView,
                    "$cliUbid-$position",
                    true, // skipTracking: the carousel tracks one impression for all its items
                    null
                )

                // Set click listener on container for image ads
                holder.frame.setOnClickListener {
                    onItemClick?.invoke(carouselAd.toElementMap(), item.toMap(), newImage.elements.destinationUrl.toString())
                    newImage.cliUbid?.let { it1 -> carouselHost.adTracker.trackClick(newImage.uclid, it1) }
                }

                // Add badge overlay if provided (badge gets pixel dimensions)
                if (!badgeText.isNullOrEmpty()) {
                    // Here the image view goes in as the image argument and button is null, the
                    // reverse of the video branch.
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

                    // Overlay is added at the item's pixel size
                    holder.frame.addView(
                        overlay,
                        FrameLayout.LayoutParams(widthPx, heightPx)
                    )
                } else {
                    // Add image view directly at the item's pixel size
                    holder.frame.addView(
                        imageView,
                        FrameLayout.LayoutParams(widthPx, heightPx)
                    )
                }
            }
        }
        // Fires on the first bind of position 0, whichever positions were bound before it; later
        // rebinds of position 0 do not fire again.
        if (firstBind && position == 0) {
            firstBind = false
            onFirstItemShown?.invoke(carouselAd.toElementMap())
        }
    }

    companion object {
        /**
         * Builds the item map passed to onItemClick; height and width are the media's own values,
         * not the capped ones used for layout, and the URL key is "destination_url".
         */
        fun CarouselAdElement.toMap(): Map<String, Any?> {
            return mapOf(
                "value" to media.value,
                "height" to media.height,
                "width" to media.width,
                "type" to media.type,
                "destination_url" to destinationUrl
            )
        }
    }
}
