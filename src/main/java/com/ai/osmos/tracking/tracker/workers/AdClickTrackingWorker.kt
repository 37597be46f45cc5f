/*
 * Runs ad click tracking as background work on the IO dispatcher and lets a failed run queue a
 * fresh delayed copy of itself. doWork hands off to runAdClickTracking. scheduleRetryOrFail takes
 * the running worker and its click data and compares the next attempt count with maxRetries. It
 * either enqueues a new one-time request with the count raised, or gives up with output data. It
 * returns failure either way, so every retry comes from the newly queued request rather than from
 * WorkManager retrying this run.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.events.AdClickData
import app.state.FlagHolder
import app.tracking.workers.runAdClickTracking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * WorkManager worker for ad click tracking with backoff retry
 */
class AdClickTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * The Result produced by runAdClickTracking becomes this worker's result, and it is computed
     * on the IO thread pool.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        runAdClickTracking()
    }
    companion object {
        /**
         * Schedules a retry with exponential backoff for failed ad click tracking
         */
        fun scheduleRetryOrFail(worker: AdClickTrackingWorker, clickData: AdClickData): Result {
            // The retry is numbered one above this run's attemptCount, and that number drives both
            // the limit check and the delay.
            val nextAttemptCount = clickData.attemptCount + 1
            val maxRetries = clickData.maxRetries

            // Retries happen only while the next count stays below maxRetries. With maxRetries 3,
            // attemptCount 1 gives 2 and retries, while attemptCount 2 gives 3 and gives up. A
            // maxRetries of 0 or 1 therefore never retries.
            return if (nextAttemptCount < maxRetries) {
                val logMessage = "Scheduling retry ${nextAttemptCount}/${maxRetries} for ad click: ${clickData.uclid}"
                if(FlagHolder.flag) Log.d("OSMOS_SDK", logMessage)

                // Calculate exponential backoff delay: 2^attemptCount seconds with max of 5 minutes
                val backoffSeconds = minOf(2.0.pow(nextAttemptCount).toLong(), 300L) // Max 5 minutes

                // The delay uses nextAttemptCount: a next count of 3 gives 2^3 = 8 s, and from 9
                // on, 2^9 = 512 is capped to 300 s.
                if(FlagHolder.flag) Log.d("OSMOS", "Calculated backoff delay: ${backoffSeconds}s for attempt ${nextAttemptCount}")

                // Create input data for the retry work; the tracker config keys (clientId, debug,
                // eventTrackingHost) are carried over from this run's input.
                val inputData = Data.Builder()
                    .putAll(worker.inputData)
                    .putString("uclid", clickData.uclid)
                    .putString("cli_ubid", clickData.cliUbid)
                    .putInt("position", clickData.position)
                    .putLong("timestamp", clickData.timestamp)
                    .putInt("attempt_count", nextAttemptCount)
                    .putInt("max_retries", maxRetries)
                    .build()

                // If scheduling throws, the error is only logged and the method still returns
                // failure, so no retry is queued.
                try {
                    // Schedule the retry work with exponential backoff
                    val retryWorkRequest = OneTimeWorkRequestBuilder<AdClickTrackingWorker>()
                        .setInputData(inputData)
                        .setInitialDelay(backoffSeconds, TimeUnit.SECONDS)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .addTag("ad_click_tracking")
                        .build()

                    // The request waits out the delay and a connected network, and carries the
                    // ad_click_tracking tag. The later puts replace any same-named keys copied by
                    // putAll.
                    WorkManager.getInstance(worker.applicationContext).enqueue(retryWorkRequest)
                    if(FlagHolder.flag) Log.d("OSMOS_SDK", "Retry work scheduled with ${backoffSeconds}s delay")
                } catch (e: Exception) {
                    if(FlagHolder.flag) Log.d("OSMOS_SDK", "Failed to schedule retry work: ${e.message}")
                }

                // Returning failure ends only this run; any further attempt comes from the request
                // queued above.
                Result.failure()
            } else {
                // Max retries exceeded, give up
                val logMessage = "Max retries exceeded for ad click: ${clickData.uclid}. Giving up."
                if(FlagHolder.flag) Log.d("OSMOS_SDK", logMessage)

                // The output carries the error text, the uclid and the attempt count of this run,
                // not the next one.
                Result.failure(
                    workDataOf(
                        "error" to "Max retries exceeded for ad click tracking",
                        "uclid" to clickData.uclid,
                        "attempt_count" to clickData.attemptCount
                    )
                )
            }
        }
    }
}
