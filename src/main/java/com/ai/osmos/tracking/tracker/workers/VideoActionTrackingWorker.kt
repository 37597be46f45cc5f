package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.events.VideoActionData
import app.events2.WorkDataMapper
import app.state.FlagHolder
import app.upload.EventTracker
import com.ai.osmos.models.events.VideoActionType
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Worker for tracking video action events.
 * This worker tracks video action events that have failed previously and need to be retried.
 */
class VideoActionTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // The whole body, including the network call and the enqueue, runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // Extract video action data from WorkData
            val uclid = inputData.getString("uclid")
            val cliUbid = inputData.getString("cli_ubid")
            val actionTypeValue = inputData.getString("action_type")
            // The stored string is matched against each VideoActionType's actionType; an unknown
            // or missing value leaves actionType null, and the work fails without a retry.
            val actionType = VideoActionType.values().firstOrNull { it.actionType == actionTypeValue }

            // Missing uclid, cli_ubid or a recognised action type fails the work at once and
            // schedules no retry.
            if (uclid == null || cliUbid == null || actionType == null) {
                // No valid video action data, fail the work
                return@withContext Result.failure()
            }

            val actionData = VideoActionData(
                uclid = uclid,
                cliUbid = cliUbid,
                actionType = actionType,
                videoViewSec = inputData.getFloat("video_view_sec", 0f),
                position = inputData.getInt("position", 1),
                timestamp = inputData.getLong("timestamp", System.currentTimeMillis()),
                attemptCount = inputData.getInt("attempt_count", 0),
                maxRetries = inputData.getInt("max_retries", 3)
            )

            try {
                // Tracker settings are rebuilt from the same input data, so any keys
                // WorkDataMapper reads have to travel with the request, retries included.
                val eventTracker = EventTracker(WorkDataMapper.fromWorkData(inputData))

                // Attempt to register video action event
                val response = eventTracker.registerVideoActionEvent(
                    cliUbid = actionData.cliUbid,
                    uclid = actionData.uclid,
                    actionType = actionData.actionType,
                    videoViewSec = actionData.videoViewSec
                )

                // As with impressions, a null response counts as a failed send, and any exception
                // below takes the same retry path.
                if (response != null) {
                    Result.success()
                } else {
                    scheduleVideoActionRetry(this@VideoActionTrackingWorker, actionData)
                }
            } catch (e: Exception) {
                scheduleVideoActionRetry(this@VideoActionTrackingWorker, actionData)
            }
        }
    }

    companion object {
        /**
         * Schedules a retry for the video action tracking work.
         */
        fun scheduleVideoActionRetry(
            worker: VideoActionTrackingWorker,
            actionData: VideoActionData
        ): Result {
            // The attempt limit works as for impressions: with max_retries 3, the runs with
            // attempt_count 0 and 1 enqueue another request, and the one with attempt_count 2
            // stops.
            val nextAttemptCount = actionData.attemptCount + 1
            
            // Get video action data from the data class
            val uclid = actionData.uclid
            val cliUbid = actionData.cliUbid
            val actionType = actionData.actionType
            val videoViewSec = actionData.videoViewSec
            val position = actionData.position
            val timestamp = actionData.timestamp
            val maxRetries = actionData.maxRetries
            
            if (nextAttemptCount < maxRetries) {
                // Schedule retry with exponential backoff using delay
                if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Scheduling retry $nextAttemptCount/$maxRetries for video action")
                
                // Calculate delay with exponential backoff
                val delaySeconds = Math.min(2.0.pow(nextAttemptCount.toDouble()).toLong(), 300L)
                if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Calculated backoff delay: ${delaySeconds}s for attempt $nextAttemptCount")
                
                try {
                    // Create new worker with updated attempt count and retry delay; the tracker
                    // config keys are carried over from this run's input.
                    val retryData = Data.Builder().apply {
                        putAll(worker.inputData)
                        putString("uclid", uclid)
                        putString("cli_ubid", cliUbid)
                        // The enum is stored by its actionType string, which is the form doWork
                        // matches when it reads the value back.
                        putString("action_type", actionType.actionType)
                        // videoViewSec is copied forward so the retried event reports the same
                        // viewed seconds.
                        putFloat("video_view_sec", videoViewSec)
                        putInt("position", position)
                        putLong("timestamp", timestamp)
                        putInt("attempt_count", nextAttemptCount)
                        putInt("max_retries", maxRetries)
                    }.build()
                    
                    val retryWork = OneTimeWorkRequestBuilder<VideoActionTrackingWorker>()
                        .setInputData(retryData)
                        .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .addTag("video_action_tracking")
                        .build()
                        
                    // The worker is passed in only to reach its applicationContext for
                    // WorkManager.
                    WorkManager.getInstance(worker.applicationContext).enqueue(retryWork)
                    if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Retry work scheduled with ${delaySeconds}s delay")
                } catch (e: Exception) {
                    if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Failed to schedule retry work: ${e.message}")
                }
                
                // Return failure for current work (retry is scheduled)
                return Result.failure()
            } else {
                // Max retries exceeded - give up
                if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Max retries exceeded for video action. Giving up.")
                // Only the give-up path attaches output data; attempt_count here is the count of
                // the final run, not nextAttemptCount.
                return Result.failure(
                    workDataOf(
                        "error" to "Max retries exceeded for video action tracking",
                        "uclid" to actionData.uclid,
                        "action_type" to actionData.actionType.actionType,
                        "attempt_count" to actionData.attemptCount
                    )
                )
            }
        }
    }
}
