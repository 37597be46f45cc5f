/*
 * A WorkManager worker for video progress reports: doWork runs VideoProgressTrackingAction on the
 * IO dispatcher and returns that action's Result. scheduleRetry builds the follow-up attempt. It
 * raises the attempt count and, while the count stays below maxRetries, enqueues a new one-time
 * request for this same worker class with an exponential initial delay and the retry payload as
 * input. The current run always reports failure, and the only state carried between attempts is
 * the input data of the new request.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import app.events.VideoProgressData
import app.state.FlagHolder
import app.tracking.workers.VideoProgressTrackingAction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.TimeUnit

import kotlin.math.pow

class VideoProgressTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {}

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            // The action receives the worker itself, which gives it access to inputData and
            // scheduleRetry.
            VideoProgressTrackingAction(this@VideoProgressTrackingWorker).run()
        }
    }

    /**
     * Schedules another attempt with exponential backoff (capped at 300 seconds),
     * or gives up once the retry limit is reached. The current run always reports failure.
     */
    fun scheduleRetry(data: VideoProgressData): Result {
        // copy keeps every other field and raises only attemptCount, so an incoming 2 becomes 3.
        val retryData = data.copy(attemptCount = data.attemptCount + 1)
        // For example, with maxRetries 3 and a start at attemptCount 0, retries 1 and 2 are
        // enqueued, and the next failure gives up.
        return if (retryData.attemptCount < retryData.maxRetries) {
            if (FlagHolder.isDebugLoggingEnabled) {
                Log.d(
                    "OSMOS_SDK",
                    "Scheduling retry ${retryData.attemptCount}/${retryData.maxRetries} for video progress"
                )
            }
            // The delay is 2^attempt seconds: attempt 1 waits 2s and attempt 3 waits 8s. From
            // attempt 9, where 2^9 is 512, the 300s cap applies.
            val delaySeconds = minOf(2.0.pow(retryData.attemptCount).toLong(), 300L)
            if (FlagHolder.isDebugLoggingEnabled) {
                Log.d("OSMOS_SDK", "Calculated backoff delay: ${delaySeconds}s for attempt ${retryData.attemptCount}")
            }
            // Keys must match what the worker reads back from its input data, or the retry loses
            // its payload; the tracker config keys are carried over from this run's input.
            val retryInput: Data = Data.Builder()
                .putAll(inputData)
                .putString("uclid", retryData.uclid)
                .putString("cli_ubid", retryData.cliUbid)
                .putFloat("video_view_sec", retryData.videoViewSec)
                .putFloat("video_duration_sec", retryData.videoDurationSec)
                .putInt("position", retryData.position)
                .putLong("timestamp", retryData.timestamp)
                .putInt("attempt_count", retryData.attemptCount)
                .putInt("max_retries", retryData.maxRetries)
                .build()
            // A failure to enqueue is only logged. The run still returns failure, so no further
            // attempt follows.
            try {
                // The new request waits for a connected network and carries the
                // "video_progress_tracking" tag.
                val request = OneTimeWorkRequest.Builder(VideoProgressTrackingWorker::class.java)
                    .setInputData(retryInput)
                    .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag("video_progress_tracking")
                    .build()
                WorkManager.getInstance(applicationContext).enqueue(request)
                if (FlagHolder.isDebugLoggingEnabled) {
                    Log.d("OSMOS_SDK", "Retry work scheduled with ${delaySeconds}s delay")
                }
            } catch (e: Exception) {
                if (FlagHolder.isDebugLoggingEnabled) {
                    Log.d("OSMOS_SDK", "Failed to schedule retry work: ${e.message}")
                }
            }
            // The run returns failure rather than retry, so WorkManager's own backoff never
            // applies and the manually enqueued request is the only follow-up.
            Result.failure()
        } else {
            if (FlagHolder.isDebugLoggingEnabled) {
                Log.d("OSMOS_SDK", "Max retries exceeded for video progress. Giving up.")
            }
            // The output records the incoming attempt count, not the incremented one, together
            // with the error text.
            val failureData = workDataOf(
                "error" to "Max retries exceeded for video progress tracking",
                "uclid" to data.uclid,
                "video_view_sec" to data.videoViewSec,
                "video_duration_sec" to data.videoDurationSec,
                "attempt_count" to data.attemptCount
            )
            Result.failure(failureData)
        }
    }
}
