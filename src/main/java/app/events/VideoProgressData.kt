/*
 * Holds one video progress event: viewed and total seconds, position, time and retries.
 */
package app.events

data class VideoProgressData(
    val uclid: String,
    val cliUbid: String,
    val videoViewSec: Float,
    val videoDurationSec: Float,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int
)
