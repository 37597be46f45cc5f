/*
 * Turns ad impressions, clicks, video actions and video progress into one-time WorkManager jobs,
 * and a worker does the sending later once the device has a network connection. Each event method
 * first checks trackingEnabled, which is computed once on first use. If it is false, or if
 * building or enqueuing the request throws an Exception, the same arguments go to the fallback
 * tracker. Each job's input Data carries the event fields plus clientId, debug and
 * eventTrackingHost from the config, so the worker needs nothing from this object.
 */
package app.events2

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import com.ai.osmos.tracking.tracker.workers.ImpressionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker
import com.ai.osmos.utils.error.ErrorCallback
import ads.errors.ErrorCode
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

/**
 * Event tracker that queues events as WorkManager jobs for background processing.
 * 
 * When WorkManager is not used or queuing fails, events are passed to the
 * fallback tracker instead.
 */
class WorkManagerTracker(
    private val context: Context,
    private val fallback: app.events2.CoroutineEventTracker?,
    private val config: AdConfig
) : AdEventTracker(config) {

    /**
     * Computed on the first event and then fixed for the tracker's lifetime. Once it is false,
     * every later event goes straight to the fallback with no further WorkManager lookup.
     */
    private val trackingEnabled by lazy {
        // Without the WorkManager classes getInstance would throw an Error, not an Exception.
        if (!isWorkManagerAvailable) return@lazy false
        try {
            // Called only to see whether getInstance throws. The returned instance is not kept,
            // and each event method fetches it again when enqueuing.
            WorkManager.getInstance(context)
            true
        } catch (e: Exception) {
            // Reported at most once, because the lazy value is not recomputed after this failure.
            reportError("WorkManager not available: ${e.message}", ErrorCode.UNKNOWN, e)
            false
        }
    }
    
    /**
     * Setting the callback here also sets it on the fallback, so errors from events routed there
     * reach the same handler.
     */
    override fun setErrorCallback(errorCallback: ErrorCallback?) {
        // The callback is stored here before it is passed on, so errors raised by this tracker and
        // by the fallback reach the same handler. Passing null clears it on both.
        super.setErrorCallback(errorCallback)
        fallback?.setErrorCallback(errorCallback)
    }

    /**
     * Impression path. When WorkManager cannot be used and fallback is null, the event is dropped,
     * and the only trace is any error reported while computing trackingEnabled.
     */
    override fun onEvent(uclid: String, position: Int, cliUbid: String) {
        if (!trackingEnabled) {
            fallback?.onEvent(uclid, position, cliUbid)
            return
        }

        try {
            // Build input data for impression
            val timestamp = System.currentTimeMillis()
            // Every job starts at attempt 0 with a limit of 3. These keys are only written here,
            // and this class never changes them after enqueue.
            val attemptCount = 0
            val maxRetries = 3
            
            // These keys must match what ImpressionTrackingWorker reads, so renaming one here
            // leaves the worker without that value.
            val dataBuilder = Data.Builder()
                .putString("uclid", uclid)
                .putString("cli_ubid", cliUbid)
                .putInt("position", position)
                .putLong("timestamp", timestamp)
                .putInt("attempt_count", attemptCount)
                .putInt("max_retries", maxRetries)
            
            // The config values travel inside the job, so a worker run in a later process still
            // has the client id, debug flag and host.
            val inputData = dataBuilder
                .putString("clientId", config.clientId)
                .putBoolean("debug", config.debug)
                .putString("eventTrackingHost", config.eventTrackingHost)
                .build()

            // CONNECTED keeps the job waiting while offline rather than running it. EXPONENTIAL
            // with 30 seconds makes WorkManager wait about 30, then 60, then 120 seconds before
            // successive retries whenever the worker asks for one.
            val workRequest = OneTimeWorkRequest.Builder(ImpressionTrackingWorker::class.java)
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS
                )
                .addTag("impression_tracking")
                .build()

            // enqueue returns once the request is recorded, and the network send happens later in
            // the worker. A failed send therefore never reaches the catch below.
            WorkManager.getInstance(context).enqueue(workRequest)
            
        } catch (e: Exception) {
            // Only Exceptions are caught here. The event is then handed to the fallback so it
            // still gets a delivery attempt when a fallback exists.
            reportError("Failed to queue impression for WorkManager: ${e.message}", ErrorCode.UNKNOWN, e)
            fallback?.onEvent(uclid, position, cliUbid)
        }
    }

    /**
     * Click path. It follows the same flow as onEvent but uses AdClickTrackingWorker and the
     * ad_click_tracking tag.
     */
    override fun onAction(uclid: String, cliUbid: String) {
        if (!trackingEnabled) {
            fallback?.onAction(uclid, cliUbid)
            return
        }

        try {
            // Build input data for ad click
            val timestamp = System.currentTimeMillis()
            // Clicks have no position argument, so the worker always receives the fixed value 1
            // under this key.
            val position = 1 // ad click position
            val attemptCount = 0
            val maxRetries = 3
            
            val dataBuilder = Data.Builder()
                .putString("uclid", uclid)
                .putString("cli_ubid", cliUbid)
                .putInt("position", position)
                .putLong("timestamp", timestamp)
                .putInt("attempt_count", attemptCount)
                .putInt("max_retries", maxRetries)
            
            val inputData = dataBuilder
                .putString("clientId", config.clientId)
                .putBoolean("debug", config.debug)
                .putString("eventTrackingHost", config.eventTrackingHost)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(AdClickTrackingWorker::class.java)
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS
                )
                .addTag("ad_click_tracking")
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)
            
        } catch (e: Exception) {
            reportError("Failed to queue ad click for WorkManager: ${e.message}", ErrorCode.UNKNOWN, e)
            fallback?.onAction(uclid, cliUbid)
        }
    }

    /**
     * Video action path. It adds action_type, taken from actionType.actionType, and video_view_sec
     * to the shared keys.
     */
    override fun onVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
        if (!trackingEnabled) {
            fallback?.onVideoAction(uclid, cliUbid, actionType, videoViewSec)
            return
        }

        try {
            // Build input data for video action
            val timestamp = System.currentTimeMillis()
            // As with clicks, no position is passed in, so 1 is stored.
            val position = 1
            val attemptCount = 0
            val maxRetries = 3
            
            val dataBuilder = Data.Builder()
                .putString("uclid", uclid)
                .putString("cli_ubid", cliUbid)
                .putString("action_type", actionType.actionType)
                .putFloat("video_view_sec", videoViewSec)
                .putInt("position", position)
                .putLong("timestamp", timestamp)
                .putInt("attempt_count", attemptCount)
                .putInt("max_retries", maxRetries)
            
            val inputData = dataBuilder
                .putString("clientId", config.clientId)
                .putBoolean("debug", config.debug)
                .putString("eventTrackingHost", config.eventTrackingHost)
                .build()

            // Same network constraint and 30-second exponential backoff as the other event types,
            // but with its own worker class and tag.
            val workRequest = OneTimeWorkRequest.Builder(VideoActionTrackingWorker::class.java)
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS
                )
                .addTag("video_action_tracking")
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)
            
        } catch (e: Exception) {
            reportError("Failed to queue video action for WorkManager: ${e.message}", ErrorCode.UNKNOWN, e)
            fallback?.onVideoAction(uclid, cliUbid, actionType, videoViewSec)
        }
    }

    /**
     * Progress path. Both floats are stored unchanged and no ratio is computed here: 15 seconds
     * viewed of a 30-second video arrives as 15.0 and 30.0.
     */
    override fun onProgress(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) {
        if (!trackingEnabled) {
            fallback?.onProgress(uclid, cliUbid, videoViewSec, videoDurationSec)
            return
        }

        try {
            // Build input data for video progress
            val timestamp = System.currentTimeMillis()
            val position = 1
            val attemptCount = 0
            val maxRetries = 3
            
            val dataBuilder = Data.Builder()
                .putString("uclid", uclid)
                .putString("cli_ubid", cliUbid)
                .putFloat("video_view_sec", videoViewSec)
                .putFloat("video_duration_sec", videoDurationSec)
                .putInt("position", position)
                .putLong("timestamp", timestamp)
                .putInt("attempt_count", attemptCount)
                .putInt("max_retries", maxRetries)
            
            val inputData = dataBuilder
                .putString("clientId", config.clientId)
                .putBoolean("debug", config.debug)
                .putString("eventTrackingHost", config.eventTrackingHost)
                .build()

            // The job is routed to VideoProgressTrackingWorker, and the video_progress_tracking
            // tag separates these jobs from action jobs when querying WorkManager.
            val workRequest = OneTimeWorkRequest.Builder(VideoProgressTrackingWorker::class.java)
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS
                )
                .addTag("video_progress_tracking")
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)
            
        } catch (e: Exception) {
            // A failed enqueue sends the same view and duration values to the fallback unchanged.
            reportError("Failed to queue video progress for WorkManager: ${e.message}", ErrorCode.UNKNOWN, e)
            fallback?.onProgress(uclid, cliUbid, videoViewSec, videoDurationSec)
        }
    }

    /**
     * Each call to create builds a new CoroutineEventTracker bound to the given scope, so each
     * tracker made this way has its own fallback.
     */
    companion object {
        /**
         * The tracker every view gets from its provider: WorkManager jobs first, with a
         * [CoroutineEventTracker] on the view's scope as the fallback when WorkManager can't be had.
         */
        @JvmStatic
        fun create(context: Context, scope: CoroutineScope, config: AdConfig): WorkManagerTracker =
            WorkManagerTracker(context, CoroutineEventTracker(scope, config), config)
    }
}
