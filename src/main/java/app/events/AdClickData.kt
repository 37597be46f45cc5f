/*
 * Holds one ad click event with position, time and retry counters.
 */
package app.events

data class AdClickData(
    val uclid: String,
    val cliUbid: String,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int
)
