package app.events2

import ads.errors.ErrorCode
import ads.errors.ServiceException
import app.upload.EventTracker
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * AdEventTracker manages event tracking for ad interactions:
 * - Ad clicks
 * - Video actions
 * - Video progress updates
 * - Ad impressions
 *
 * Failures are reported through the error callback: failed sends with the HTTP layer's code
 * (handed to the event client), anything else thrown as NETWORK_FAILURE.
 * @param config Configuration for ad tracking
 */
abstract class AdEventTracker(
    config: AdConfig
) : VideoEventListener {
    private val eventClient = EventTracker(config)
    /**
     * Null until setErrorCallback is called; until then every tracking failure is swallowed
     * without any report.
     */
    private var errorCallback: ErrorCallback? = null

    /**
     * Sets a callback to handle errors from event tracking operations
     *
     * @param errorCallback Callback for reporting errors
     */
    override fun setErrorCallback(errorCallback: ErrorCallback?) {
        this.errorCallback = errorCallback
    }

    /**
     * Reports an error through the error callback if one is set
     */
    fun reportError(message: String, errorCode: ErrorCode, exception: Exception?) {
        val serviceException = ServiceException(errorCode.code, message, exception)
        // With no callback set, the exception built above is dropped and nothing is reported.
        errorCallback?.onError(
            serviceException.errorCode, serviceException.errorMessage, serviceException
        )
    }

    /**
     * Tracks ad click event
     */
    suspend fun trackAdClick(uclid: String, cliUbid: String) {
        try {
            // Any exception from the client, not only network errors, is caught and reported as
            // NETWORK_FAILURE, so a tracking failure never reaches the caller.
            eventClient.registerAdClickEvent(cliUbid, uclid, errorCallback = errorCallback)
        } catch (e: Exception) {
            reportError("Click tracking failed: ${e.message}", ErrorCode.NETWORK_FAILURE, e)
        }
    }

    /**
     * Tracks video action event
     */
    suspend fun trackVideoAction(
        uclid: String,
        cliUbid: String,
        videoActionType: VideoActionType,
        videoViewSec: Float
    ) {
        try {
            // The client takes the cliUbid first and the uclid second, the reverse of this
            // method's parameters; keep the order when editing the call.
            eventClient.registerVideoActionEvent(cliUbid, uclid, videoViewSec, videoActionType, errorCallback = errorCallback)
        } catch (e: Exception) {
            reportError("Video action tracking failed: ${e.message}", ErrorCode.NETWORK_FAILURE, e)
        }
    }

    /**
     * Tracks video progress event (time update)
     */
    suspend fun trackVideoProgress(
        uclid: String,
        cliUbid: String,
        videoViewSec: Float,
        videoDurationSec: Float
    ) {
        try {
            // videoViewSec and videoDurationSec are passed through unchecked, so zero or negative
            // values reach the client as they are.
            eventClient.registerVideoProgressEvent(cliUbid, uclid, videoViewSec, videoDurationSec, errorCallback = errorCallback)
        } catch (e: Exception) {
            reportError(
                "Video progress tracking failed: ${e.message}", ErrorCode.NETWORK_FAILURE, e
            )
        }
    }

    /**
     * Tracks ad impression event
     */
    suspend fun trackAdImpression(uclid: String, cliUbid: String, position: Int) {
        try {
            eventClient.registerAdImpressionEvent(cliUbid, uclid, position, errorCallback = errorCallback)
        } catch (e: Exception) {
            reportError("Impression tracking failed: ${e.message}", ErrorCode.NETWORK_FAILURE, e)
        }
    }

    companion object
}
