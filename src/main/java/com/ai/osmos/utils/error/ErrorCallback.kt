package com.ai.osmos.utils.error

/**
 * Receives the SDK's errors: a code such as "ERROR_NETWORK_FAILURE", a readable message and the cause, if any.
 */
interface ErrorCallback {
    /**
     * errorCode can be compared with ErrorCode.code. error is null when no exception lies behind
     * the report.
     */
    fun onError(errorCode: String, errorMessage: String, error: Throwable?)
}
