/*
 * Pairs each SDK failure kind with a readable message and turns a constant into a ServiceException
 * that carries its code string.
 */
package ads.errors

/**
 * The SDK's error codes; [code] is "ERROR_" followed by the constant's name.
 */
enum class ErrorCode(val message: String) {
    UNKNOWN("Unknown error occurred"),
    NETWORK_FAILURE("Network connection failed"),
    PARSING_ERROR("Failed to parse the ad response"),
    UNSUPPORTED_IMAGE_FORMAT("Unsupported image format"),
    UNSUPPORTED_VIDEO_FORMAT("Unsupported video format"),
    ALREADY_INITIALIZED("The SDK is already initialized"),
    NOT_INITIALIZED("The SDK is not initialized"),
    MISSING_CLIENT_ID("Client id is missing"),
    CONFIGURATION_ERROR("Invalid configuration"),
    EXOPLAYER_UI_MISSING("ExoPlayer UI module is missing"),
    HLS_SUPPORT_MISSING("HLS support module is missing"),
    DASH_SUPPORT_MISSING("DASH support module is missing");

    /**
     * The code comes from the constant's name, so renaming a constant changes the string:
     * PARSING_ERROR gives "ERROR_PARSING_ERROR".
     */
    val code: String get() = "ERROR_$name"
    val errorCode: String get() = code
    val errorMessage: String get() = message

    /**
     * The constant's own message is not passed on: customMessage takes its place, next to the code
     * and the cause.
     */
    fun toException(customMessage: String, cause: Throwable?): ServiceException =
        ServiceException(code, customMessage, cause)
}
