/*
 * On every scroll event, asks AdViewFactory to recompute the carousel's centered item from the
 * recycler view, the host's video renderer and the carousel layout; the scroll deltas themselves
 * are not used.
 */
package app.ads.render

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.view.AdViewFactory

class CarouselScrollListener(
    private val recyclerView: RecyclerView,
    private val adViewHost: PdaAdRenderer,
    private val carouselLayout: LinearLayout
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        AdViewFactory.updateCenteredItem(
            recyclerView,
            adViewHost.videoRenderer,
            carouselLayout
        )
    }
}
