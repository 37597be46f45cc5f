package app.state

import android.util.Log

object FlagHolder {

    /**
     * volatile so that a write on one thread is visible to reads on other threads.
     */
    @JvmField
    @Volatile
    var initialized: Boolean = false

    /** The same flag, under the names other parts read it by. */
    val isLoggingEnabled: Boolean get() = initialized
    val isDebugEnabled: Boolean get() = initialized
    val isDebugLoggingEnabled: Boolean get() = initialized
    val isInitialized: Boolean get() = initialized
    val flag: Boolean get() = initialized
    val DEBUG: Boolean get() = initialized

    /**
     * Logs under the tag "OsmosSDK" only while initialized is true. The caller builds message
     * either way.
     */
    fun debugLog(message: String) {
        if (initialized) Log.d("OsmosSDK", message)
    }
}
