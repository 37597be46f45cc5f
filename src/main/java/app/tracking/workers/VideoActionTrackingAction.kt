/*
 * Runs one video action tracking job for a VideoActionTrackingWorker and maps the outcome to a
 * WorkManager Result. It parses the action and config from the worker's input, then reports the
 * action through EventTracker with its view seconds and action type. A null response or a send
 * error hands the job to scheduleVideoActionRetry.
 */
package app.tracking.workers

import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.workDataOf
import app.events.VideoActionDataParser
import app.events2.WorkDataMapper
import app.state.FlagHolder
import app.upload.EventTracker
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker

internal suspend fun VideoActionTrackingWorker.runVideoActionTracking(): Result {
    return try {
        // Invalid input returns a failure at once through the elvis return, with no retry.
        val actionData = VideoActionDataParser.fromData(inputData)
            ?: return Result.failure(workDataOf("error" to "Invalid video action data"))

        // This call is inside the outer try, so an error reading the config becomes a failure
        // Result.
        val adConfig = WorkDataMapper.fromWorkData(inputData)

        // This is logged whenever FlagHolder.initialized holds, because unlike the ad click path
        // there is no debug check.
        val logMsg = "Processing video action: ${actionData.actionType}, attempt: ${actionData.attemptCount}"
        if (FlagHolder.initialized) {
            Log.d("OSMOS_SDK", logMsg)
        }

        val eventTracker = EventTracker(config = adConfig)

        try {
            val response = eventTracker.registerVideoActionEvent(
                cliUbid = actionData.cliUbid,
                uclid = actionData.uclid,
                videoViewSec = actionData.videoViewSec,
                actionType = actionData.actionType
            )

            if (response != null) {
                val successMsg = "Video action tracked successfully: ${actionData.actionType}"
                if (FlagHolder.initialized) {
                    Log.d("OSMOS_SDK", successMsg)
                }
                // attempt_count is passed back so that the output shows which attempt succeeded.
                Result.success(
                    workDataOf(
                        "uclid" to actionData.uclid,
                        "action_type" to actionData.actionType.toString(),
                        "result" to "success",
                        "attempt_count" to actionData.attemptCount
                    )
                )
            } else {
                VideoActionTrackingWorker.scheduleVideoActionRetry(this@runVideoActionTracking, actionData)
            }

        } catch (e: Exception) {
            val errorMsg = "Video action tracking failed: ${e.message}"
            if (FlagHolder.initialized) {
                Log.d("OSMOS_SDK", errorMsg)
            }
            // A thrown send error takes the same retry path as a null response, and an exception
            // from this call itself falls to the outer catch.
            VideoActionTrackingWorker.scheduleVideoActionRetry(this@runVideoActionTracking, actionData)
        }

    } catch (e: Exception) {
        Result.failure(workDataOf("error" to "Worker execution failed: ${e.message}"))
    }
}
