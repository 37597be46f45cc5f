package ads.errors

import com.ai.osmos.utils.error.ErrorCallback

object SafeInvoker {

    /**
     * Swallows every Exception and returns null; the callback, if any, gets the code and message.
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
        } catch (e: Exception) {
            // Falls back to a generic code and, when the message is null, a fixed text.
            callback?.onError("ERROR_UNKNOWN", e.message ?: "Unknown error occurred", e)
            null
        }
    }
}
