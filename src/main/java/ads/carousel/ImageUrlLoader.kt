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
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer

/**
 * Suspends, so it must run off the main thread: the URL stream is opened and read here, and only
 * the apply step switches to Main.
 */
internal suspend fun ImageAdLoader.loadImage(
    url: String?,
    imageView: ImageView,
    skipTracking: Boolean?,
    adData: ImageAd,
    cliUbid: String,
    callback: ((Map<String, Any?>) -> Unit)?,
) {
    try {
        if (url == null) return
        // The lambda throws ServiceException itself, so an ".svg" URL surfaces as that exception,
        // not IllegalArgumentException, and the catch below reports it.
        require(!url.endsWith(".svg")) { throw ServiceException(ErrorCode.UNSUPPORTED_IMAGE_FORMAT) }
        // The suffix is read without the query string and in any case, so "a.GIF" and "a.gif?x=1"
        // take the GIF path too.
        if (url.substringBefore('?').endsWith(".gif", ignoreCase = true)) {
            val inputStream = URL(url).openStream()
            inputStream.use { stream ->
                val imageBytes = stream.readBytes()
                // Below API 28 there is no animated decoder, so the GIF's first frame is shown as
                // a bitmap, as on the bitmap path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(ByteBuffer.wrap(imageBytes))
                    val drawable = ImageDecoder.decodeDrawable(source)
                    if (drawable is AnimatedImageDrawable) {
                        // An animated drawable is started before it is handed to the view.
                        drawable.start()
                    }
                    withContext(Dispatchers.Main, DrawableApplier(imageView, drawable, skipTracking, this@loadImage, adData, cliUbid, callback))
                } else {
                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                    withContext(Dispatchers.Main, BitmapApplier(imageView, bitmap, skipTracking, this@loadImage, adData, cliUbid, callback))
                }
            }
        } else {
            val inputStream = URL(url).openStream()
            inputStream.use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)
                withContext(Dispatchers.Main, BitmapApplier(imageView, bitmap, skipTracking, this@loadImage, adData, cliUbid, callback))
            }
        }
    } catch (e: CancellationException) {
        // A cancelled scope is no image error: the cancellation goes on up.
        throw e
    } catch (e: Exception) {
        // A failed download (an IOException, other than a GIF that does not decode) is reported
        // as "ERROR_NETWORK_FAILURE"; every other failure, such as an ".svg" URL, as
        // "ERROR_UNSUPPORTED_IMAGE_FORMAT".
        val builder = StringBuilder("Image load failed: ")
        ErrorMessages.appendMessage(e, builder)
        val adapterException = ServiceException(imageErrorCode(e), builder.toString(), e)
        errorCallback?.onError(adapterException.errorCode, adapterException.errorMessage, adapterException)
    }
}

/**
 * The code an image load failure is reported with: a failed download (an IOException, other than
 * a GIF that does not decode) is "ERROR_NETWORK_FAILURE", any other failure, such as an ".svg"
 * URL, "ERROR_UNSUPPORTED_IMAGE_FORMAT".
 */
internal fun imageErrorCode(e: Exception): String {
    val networkFailure = e is IOException &&
        !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && e is ImageDecoder.DecodeException)
    return if (networkFailure) ErrorCode.NETWORK_FAILURE.code else ErrorCode.UNSUPPORTED_IMAGE_FORMAT.code
}
