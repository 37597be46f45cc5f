/*
 * Shows a decoded bitmap in an image view when invoked from a coroutine, then attaches impression
 * tracking through ImageAdLoader only when skipTracking is false.
 */
package ads.carousel

import android.graphics.Bitmap
import android.widget.ImageView
import ads.ImageAd
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every input in constructor fields, so an instance can be passed wherever a suspend
 * (CoroutineScope) -> Unit is expected.
 */
internal class BitmapApplier(
    private val imageView: ImageView,
    private val bitmap: Bitmap,
    private val skipTracking: Boolean?,
    private val loader: ImageAdLoader,
    private val ad: ImageAd,
    private val cliUbid: String,
    private val callback: ((Map<String, Any?>) -> Unit)?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        imageView.setImageBitmap(bitmap)
        // A null skipTracking skips attachImpressionTracking, the same as true.
        if (skipTracking == false) ImageAdLoader.attachImpressionTracking(loader, ad, imageView, cliUbid, callback)
    }
}
