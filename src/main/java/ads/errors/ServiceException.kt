/*
 * Exception carrying a separate error code and message, with its text as "code: message".
 */
package ads.errors

class ServiceException(
    val errorCode: String,
    val errorMessage: String,
    cause: Throwable?
) : Exception("$errorCode: $errorMessage", cause) {
    constructor(error: ErrorCode) : this(error.errorCode, error.errorMessage, null)
}
