/*
 * Runs one ad click tracking job for an AdClickTrackingWorker and turns its outcome into a
 * WorkManager Result. It reads the config and click data from the worker's input and sends the
 * click through EventTracker. Bad input fails at once, while a null response or a send error is
 * passed to scheduleRetryOrFail.
 */
package app.tracking.workers

import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.workDataOf
import app.events.AdClickDataParser
import app.events2.WorkDataMapper
import app.state.FlagHolder
import app.upload.EventTracker
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker

internal suspend fun AdClickTrackingWorker.runAdClickTracking(): Result {
    // This is read before the try, so an exception here leaves the function instead of becoming a
    // failure Result.
    val adConfig = WorkDataMapper.fromWorkData(inputData)

    return try {

        val clickData = AdClickDataParser.fromData(inputData)
        // Unreadable click data yields a failure with an "error" key and no retry.
        if (clickData == null) {
            return Result.failure(workDataOf("error" to "Invalid ad click data"))
        }

        if (adConfig.debug) {
            val logMsg = "Processing ad click: ${clickData.uclid}, attempt: ${clickData.attemptCount}"
            if (FlagHolder.initialized) {
                Log.d("OSMOS_SDK", logMsg)
            }
        }

        val eventTracker = EventTracker(config = adConfig)

        try {

            val response = eventTracker.registerAdClickEvent(
                cliUbid = clickData.cliUbid,
                uclid = clickData.uclid
            )

            if (response != null) {
                val successMsg = "Ad click tracked successfully: ${clickData.uclid}"
                if (FlagHolder.initialized) {
                    Log.d("OSMOS_SDK", successMsg)
                }
                return Result.success(
                    workDataOf(
                        "uclid" to clickData.uclid,
                        "result" to "success",
                        "attempt_count" to clickData.attemptCount
                    )
                )
            } else {
                // A null response takes the same path as a thrown error, and scheduleRetryOrFail
                // gets the parsed click data to decide between retry and failure.
                return AdClickTrackingWorker.scheduleRetryOrFail(this@runAdClickTracking, clickData)
            }

        } catch (e: Exception) {
            val errorMsg = "Ad click tracking failed: ${e.message}"
            if (FlagHolder.initialized) {
                Log.d("AdClickTrackingWorker", errorMsg)
            }
            AdClickTrackingWorker.scheduleRetryOrFail(this@runAdClickTracking, clickData)
        }

    } catch (e: Exception) {
        // This is reached by errors from parsing, from building EventTracker, or from the
        // scheduleRetryOrFail call in the inner catch, and each ends the job as a failure.
        val errorMsg = "Worker execution failed: ${e.message}"
        if (FlagHolder.initialized) {
            Log.d("AdClickTrackingWorker", errorMsg)
        }
        Result.failure(workDataOf("error" to "Worker execution failed: ${e.message}"))
    }
}
