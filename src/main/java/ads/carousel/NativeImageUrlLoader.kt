package ads.carousel

import ads.nativeview.ErrorMessages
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
import java.net.URL
import java.nio.ByteBuffer

/**
 * Same flow as loadImage but writes straight to the view, with no cache flag or callback.
 */
internal suspend fun ImageAdLoader.loadNativeImage(url: String, imageView: ImageView) {
    try {
        // An empty URL is skipped silently and no error is reported.
        if (url.isEmpty()) return
        require(!url.endsWith(".svg")) { throw ServiceException(ErrorCode.UNSUPPORTED_IMAGE_FORMAT) }
        // Read without the query string and in any case, as loadImage does.
        if (url.substringBefore('?').endsWith(".gif", ignoreCase = true)) {
            val inputStream = URL(url).openStream()
            inputStream.use { stream ->
                val imageBytes = stream.readBytes()
                // Below API 28 there is no animated decoder, so the first frame is shown as a bitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(ByteBuffer.wrap(imageBytes))
                    val drawable = ImageDecoder.decodeDrawable(source)
                    if (drawable is AnimatedImageDrawable) {
                        drawable.start()
                    }
                    withContext(Dispatchers.Main) {
                        imageView.setImageDrawable(drawable)
                    }
                } else {
                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                    withContext(Dispatchers.Main) {
                        imageView.setImageBitmap(bitmap)
                    }
                }
            }
        } else {
            val inputStream = URL(url).openStream()
            inputStream.use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)
                withContext(Dispatchers.Main) {
                    // A null bitmap from a failed decode clears the view's image rather than
                    // raising an error.
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    } catch (e: CancellationException) {
        // A cancelled scope is no image error: the cancellation goes on up.
        throw e
    } catch (e: Exception) {
        // Errors go to errorCallback only when one is set; otherwise they are swallowed. A failed
        // download (an IOException, other than a GIF that does not decode) is a network failure.
        val builder = StringBuilder("Native image load failed: ")
        ErrorMessages.appendMessage(e, builder)
        val adapterException = ServiceException(imageErrorCode(e), builder.toString(), e)
        errorCallback?.onError(adapterException.errorCode, adapterException.errorMessage, adapterException)
    }
}
