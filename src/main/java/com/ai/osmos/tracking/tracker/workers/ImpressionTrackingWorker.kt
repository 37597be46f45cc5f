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
import app.events.ImpressionData
import app.events2.WorkDataMapper
import app.state.FlagHolder
import app.upload.EventTracker
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * Worker for tracking ad impression events.
 * This worker tracks impressions that have failed previously and need to be retried.
 */
class ImpressionTrackingWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Extract impression data from WorkData
        // Both "uclid" and "cli_ubid" are required; if either is missing the impression is null
        // and the work fails without any retry being scheduled.
        val impressionData = inputData.getString("uclid")?.let { uclid ->
            val cliUbid = inputData.getString("cli_ubid") ?: return@let null
            
            ImpressionData(
                uclid = uclid,
                cliUbid = cliUbid,
                position = inputData.getInt("position", 1),
                timestamp = inputData.getLong("timestamp", System.currentTimeMillis()),
                attemptCount = inputData.getInt("attempt_count", 0),
                maxRetries = inputData.getInt("max_retries", 3)
            )
        }

        if (impressionData == null) {
            // No valid impression data, fail the work
            return Result.failure()
        }

        // Shown as attempt N/max with N = attempt_count + 1, so the first run of a fresh request
        // reads "1/3" under the defaults.
        if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Processing impression: ${impressionData.uclid} (attempt ${impressionData.attemptCount + 1}/${impressionData.maxRetries})")

        // Any exception from building the tracker or sending the event is treated like a null
        // response and goes through the same retry path.
        return try {
            // Use WorkDataMapper to create tracker configuration
            val trackerConfig = WorkDataMapper.fromWorkData(inputData)
            val eventTracker = EventTracker(trackerConfig)

            // Attempt to register impression event
            val response = eventTracker.registerAdImpressionEvent(
                cliUbid = impressionData.cliUbid,
                uclid = impressionData.uclid,
                position = impressionData.position
            )

            // A null response counts as a failed send; any non-null response completes the work.
            if (response != null) {
                // Success - impression tracked, work is complete
                if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Impression tracked successfully: ${impressionData.uclid}")
                Result.success()
            } else {
                // Failed - schedule retry
                scheduleImpressionRetry(impressionData)
            }
        } catch (e: Exception) {
            // Error occurred - schedule retry
            scheduleImpressionRetry(impressionData)
        }
    }

    /**
     * Schedules a retry for the impression tracking work.
     */
    private fun scheduleImpressionRetry(impressionData: ImpressionData): Result {
        val nextAttemptCount = impressionData.attemptCount + 1
        
        // Get impression data from the data class
        val uclid = impressionData.uclid
        val cliUbid = impressionData.cliUbid
        val position = impressionData.position
        val timestamp = impressionData.timestamp
        val maxRetries = impressionData.maxRetries
        
        // With the default max_retries of 3, runs with attempt_count 0 and 1 schedule a follow-up,
        // and the run with attempt_count 2 gives up, so at most three sends happen in total.
        if (nextAttemptCount < maxRetries) {
            // Schedule retry with exponential backoff using delay
            if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Scheduling retry $nextAttemptCount/$maxRetries for impression: ${impressionData.uclid}")
            
            // Calculate delay with exponential backoff
            val delaySeconds = Math.min(2.0.pow(nextAttemptCount.toDouble()).toLong(), 300L)
            if (FlagHolder.initialized) Log.d("OSMOS", "Calculated backoff delay: ${delaySeconds}s for attempt $nextAttemptCount")
            
            try {
                // Create new worker with updated attempt count and retry delay; the tracker config
                // keys are carried over from this run's input.
                val retryData = Data.Builder().apply {
                    putAll(inputData)
                    putString("uclid", uclid)
                    putString("cli_ubid", cliUbid)
                    putInt("position", position)
                    putLong("timestamp", timestamp)
                    putInt("attempt_count", nextAttemptCount)
                    putInt("max_retries", maxRetries)
                }.build()
                
                // Retries are chained as new one-time requests rather than through WorkManager's
                // own retry, so the backoff and attempt limit are kept here in the input data.
                val retryWork = OneTimeWorkRequestBuilder<ImpressionTrackingWorker>()
                    .setInputData(retryData)
                    .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag("impression_tracking")
                    .build()
                    
                WorkManager.getInstance(applicationContext).enqueue(retryWork)
                if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Retry work scheduled with ${delaySeconds}s delay")
            } catch (e: Exception) {
                if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Failed to schedule retry work: ${e.message}")
            }
            
            // Return failure for current work (retry is scheduled)
            return Result.failure()
        } else {
            // Max retries exceeded - give up
            if (FlagHolder.initialized) Log.d("OSMOS_SDK", "Max retries exceeded for impression: ${impressionData.uclid}. Giving up.")
            return Result.failure()
        }
    }
}
