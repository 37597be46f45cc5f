package app.tracking.workers

import androidx.work.Data
import androidx.work.ListenableWorker.Result
import app.events.VideoProgressDataParser
import app.events2.WorkDataMapper
import app.state.FlagHolder
import app.upload.EventTracker
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker

/**
 * Runs one attempt for a queued video progress event and maps each outcome to a WorkManager
 * Result. Bad input fails at once, while a failed send goes through scheduleRetry.
 */
class VideoProgressTrackingAction(
    private val worker: VideoProgressTrackingWorker
) {


    suspend fun run(): Result {
        return try {
            // Input that cannot be parsed is a permanent failure. A retry would read the same
            // input data again, so it skips scheduleRetry.
            val progressData = VideoProgressDataParser.fromData(worker.inputData)
                ?: return Result.failure(Data.Builder().put("error", "Invalid video progress data").build())

            FlagHolder.debugLog("Processing video progress: ${progressData.videoViewSec}s/${progressData.videoDurationSec}s, attempt: ${progressData.attemptCount}")

            // An exception here or in the EventTracker constructor reaches the outer catch. That
            // path returns failure and is never retried.
            val config = WorkDataMapper.fromWorkData(worker.inputData)

            val eventTracker = EventTracker(config)

            try {

                val response = eventTracker.registerVideoProgressEvent(
                    progressData.cliUbid,
                    progressData.uclid,
                    progressData.videoViewSec,
                    progressData.videoDurationSec
                )

                // A null response is treated like a thrown send error. Both go to scheduleRetry with
                // the same progressData.
                if (response != null) {

                    FlagHolder.debugLog("Video progress tracked successfully: ${progressData.videoViewSec}s/${progressData.videoDurationSec}s")

                    // The output echoes the input values and the attempt count, so a finished work
                    // item shows which progress point it reported.
                    val outputData = Data.Builder()
                        .put("uclid", progressData.uclid)
                        .put("video_view_sec", progressData.videoViewSec)
                        .put("video_duration_sec", progressData.videoDurationSec)
                        .put("result", "success")
                        .put("attempt_count", progressData.attemptCount)
                        .build()

                    Result.success(outputData)
                } else {
                    worker.scheduleRetry(progressData)
                }

            } catch (e: Exception) {
                // Only errors from the send itself land here and are retried. Setup errors are
                // handled by the outer catch.
                FlagHolder.debugLog("Video progress tracking failed: ${e.message}")
                worker.scheduleRetry(progressData)
            }

        } catch (e: Exception) {
            // This catches setup errors that happen before sending, such as config mapping. It
            // returns failure with the message, so WorkManager does not run it again.
            FlagHolder.debugLog("Worker execution failed: ${e.message}")
            Result.failure(Data.Builder().put("error", "Worker execution failed: ${e.message}").build())
        }
    }
}
