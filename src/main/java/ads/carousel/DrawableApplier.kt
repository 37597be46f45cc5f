/*
 * Sets a drawable on an image view when invoked from a coroutine, then attaches impression
 * tracking through ImageAdLoader only when skipTracking is false.
 */
package ads.carousel

import android.graphics.drawable.Drawable
import android.widget.ImageView
import ads.ImageAd
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every input in constructor fields, so an instance can be passed wherever a suspend
 * (CoroutineScope) -> Unit is expected.
 */
internal class DrawableApplier(
    private val imageView: ImageView,
    private val drawable: Drawable,
    private val skipTracking: Boolean?,
    private val loader: ImageAdLoader,
    private val ad: ImageAd,
    private val cliUbid: String,
    private val callback: ((Map<String, Any?>) -> Unit)?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is unused, and the drawable is set before tracking is attached.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        imageView.setImageDrawable(drawable)
        // A null skipTracking is treated like true, so attachImpressionTracking is skipped.
        if (skipTracking == false) ImageAdLoader.attachImpressionTracking(loader, ad, imageView, cliUbid, callback)
    }
}
