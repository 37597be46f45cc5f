package ads.errors

import com.ai.osmos.utils.error.ErrorCallback
import kotlin.coroutines.cancellation.CancellationException

object SafeInvoker {

    /**
     * Swallows every Exception but a cancellation (rethrown, so a cancelled caller stops) and
     * returns null; the callback, if any, gets the code and message.
     */
    suspend fun <T> invokeSafely(
        callback: ErrorCallback?,
        block: suspend () -> T
    ): T? {
        return try {
            block()
        } catch (e: ServiceException) {
            callback?.onError(e.errorCode, e.errorMessage, e)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to a generic code and, when the message is null, a fixed text.
            callback?.onError(ErrorCode.UNKNOWN.code, e.message ?: ErrorCode.UNKNOWN.message, e)
            null
        }
    }
}
