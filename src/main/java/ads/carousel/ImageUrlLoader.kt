package ads.carousel

import ads.nativeview.ErrorMessages
import ads.ImageAd
import ads.errors.ErrorCode
import ads.errors.ServiceException
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL
import java.nio.ByteBuffer

/**
 * Suspends, so it must run off the main thread: the URL stream is opened and read here, and only
 * the apply step switches to Main.
 */
internal suspend fun ImageAdLoader.loadImage(
    url: String?,
    imageView: ImageView,
    enableCache: Boolean?,
    adData: ImageAd,
    cliUbid: String,
    callback: ((Map<String, Any?>) -> Unit)?,
) {
    try {
        if (url == null) return
        // The lambda throws ServiceException itself, so an ".svg" URL surfaces as that exception,
        // not IllegalArgumentException, and the catch below reports it.
        require(!url.endsWith(".svg")) { throw ServiceException(ErrorCode.UNSUPPORTED_IMAGE_FORMAT) }
        // The suffix check is case-sensitive and ignores query strings, so "a.GIF" or "a.gif?x=1"
        // takes the bitmap path.
        if (url.endsWith(".gif")) {
            val inputStream = URL(url).openStream()
            inputStream.use { stream ->
                val imageBytes = stream.readBytes()
                // Below API 28 a GIF is downloaded but nothing is applied and callback is never
                // invoked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(ByteBuffer.wrap(imageBytes))
                    val drawable = ImageDecoder.decodeDrawable(source)
                    if (drawable is AnimatedImageDrawable) {
                        // An animated drawable is started before it is handed to the view.
                        drawable.start()
                    }
                    withContext(Dispatchers.Main, DrawableApplier(imageView, drawable, enableCache, this@loadImage, adData, cliUbid, callback))
                }
            }
        } else {
            val inputStream = URL(url).openStream()
            inputStream.use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)
                withContext(Dispatchers.Main, BitmapApplier(imageView, bitmap, enableCache, this@loadImage, adData, cliUbid, callback))
            }
        }
    } catch (e: Exception) {
        // Every failure, including network errors, is reported with the same
        // "ERROR_UNSUPPORTED_IMAGE_FORMAT" code; only the message differs.
        val builder = StringBuilder("Image load failed: ")
        ErrorMessages.appendMessage(e, builder)
        val adapterException = ServiceException("ERROR_UNSUPPORTED_IMAGE_FORMAT", builder.toString(), e)
        errorCallback?.onError(adapterException.errorCode, adapterException.errorMessage, adapterException)
    }
}
