/*
 * Feeds carousel cards into a RecyclerView, building a video player or an image view for each card
 * through the host renderer. Each card's media type picks the view type, onCreateViewHolder wraps
 * a fresh FrameLayout in the matching holder, and onBindViewHolder clears that frame and refills
 * it with content sized from the dp dimensions. Clicks on either kind are recorded by the host's
 * ad tracker with the ad's uclid and cliUbid. Any exception during binding is reported through the
 * host as a parsing error rather than thrown.
 */
package app.ads.render

import app.ads.render.PdaAdRenderer.Companion.toImageAd
import app.ads.render.PdaAdRenderer.Companion.toVideoAd
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import ads.CarouselAdElement
import ads.ImageAd
import ads.PdaAd
import ads.VideoAd
import ads.carousel.ImageAdLoader
import ads.errors.ErrorCode

/**
 * RecyclerView adapter for carousel video/image items.
 */
class PdaCarouselAdapter(
    private val adViewHost: PdaAdRenderer,
    val context: Context,
    val pdaAdData: PdaAd,
    val carouselCards: List<CarouselAdElement>,
    val adKeyPrefix: String?,
    val heightDp: Int?,
    val widthDp: Int?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var firstBind = true

    val videoViewType = 1

    override fun getItemViewType(position: Int): Int {
        // The match ignores case, so "VIDEO" and "Video" both count as video; every other media
        // type, including an unknown one, falls back to view type 0, the image path.
        return if (carouselCards[position].media.type.equals("video", ignoreCase = true)) {
            videoViewType
        } else {
            0
        }
    }

    override fun getItemCount(): Int {
        return carouselCards.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val frameLayout = FrameLayout(context)
        return if (viewType == videoViewType) {
            VideoViewHolder(frameLayout)
        } else {
            FrameViewHolder(frameLayout)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            val ad = carouselCards[position]
            val scale = context.getResources().getDisplayMetrics().density

            // Missing dp sizes become 0, so the layout params end up zero pixels in that
            // dimension. For example, widthDp 160 at density 2.0 gives 320.0, which toInt
            // truncates to 320 px.
            val staticWidth = (widthDp ?: 0) * scale
            val outHeight = (heightDp ?: 0) * scale

            val width = staticWidth.toInt()
            val height = outHeight.toInt()

            if (holder is VideoViewHolder) {
                // Holders are recycled, so the previous card's views are removed before the new
                // ones are added.
                holder.frame.removeAllViews()

                val videoAd = pdaAdData.toVideoAd(heightDp ?: 0, widthDp ?: 0, ad)
                // The key joins the prefix and position, so prefix "ad1" at position 2 gives
                // "ad1-2"; a null prefix is rendered in the template as "null-2".
                val layout =
                    adViewHost.videoRenderer.createSizedPlayerLayout(
                        context,
                        videoAd,
                        widthDp ?: 0,
                        heightDp ?: 0,
                        "$adKeyPrefix-$position", true
                    )
                // This assumes the returned layout's first child is the PlayerView. Any other
                // child makes the cast throw, and the catch below then reports the error.
                holder.playerView = layout.getChildAt(0) as PlayerView

                val lp = FrameLayout.LayoutParams(width, height)
                holder.frame.setOnClickListener { view -> onVideoAdClick(adViewHost, videoAd, view) }
                holder.frame.addView(layout, lp)
            } else if (holder is FrameViewHolder) {
                holder.frame.removeAllViews()

                // Unlike the video path, the image ad receives pixel sizes, while the image view
                // itself is created from the dp sizes.
                val imageAd = pdaAdData.toImageAd(width, height, ad)
                val image =
                    ImageAdLoader.createImageView(context, widthDp ?: 0, heightDp ?: 0, false)
                adViewHost.imageLoader.loadImageAd(imageAd, image, "$adKeyPrefix-$position", true, null)


                val lp = FrameLayout.LayoutParams(width, height)
                holder.frame.setOnClickListener { view -> onImageAdClick(adViewHost, imageAd, view) }
                holder.frame.addView(image, lp)
            }

            // This flag is set to false the first time position 0 is bound.
            if (firstBind && position == 0) {
                firstBind = false
            }
        } catch (e: Exception) {
            adViewHost.reportError(
                "Error binding carousel item at position $position: " + e.message,
                ErrorCode.PARSING_ERROR,
                e
            )
        }
    }

    companion object {

        /**
         * A null cliUbid is sent to the tracker as an empty string.
         */
        fun onVideoAdClick(adViewHost: PdaAdRenderer, videoAd: VideoAd, view: View) {
            adViewHost.adTracker.onAction(videoAd.uclid, videoAd.cliUbid ?: "")
        }

        fun onImageAdClick(adViewHost: PdaAdRenderer, imageAd: ImageAd, view: View) {
            adViewHost.adTracker.onAction(
                imageAd.uclid,
                imageAd.cliUbid ?: ""
            )
        }
    }
}
