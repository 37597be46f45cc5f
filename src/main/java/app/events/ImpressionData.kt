/*
 * Holds one impression event with position, time and retry counters.
 */
package app.events

data class ImpressionData(
    val uclid: String,
    val cliUbid: String,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int
)
