/*
 * Holds one video action event: its type, seconds viewed, position, time and retry counters.
 */
package app.events

import com.ai.osmos.models.events.VideoActionType

data class VideoActionData(
    val uclid: String,
    val cliUbid: String,
    val actionType: VideoActionType,
    val videoViewSec: Float,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int
)
