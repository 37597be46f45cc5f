/*
 * Rebuilds an AdClickData from WorkManager input Data, returning null when either id is absent and
 * filling the other fields with fixed defaults.
 */
package app.events

import androidx.work.Data

object AdClickDataParser {
    /**
     * WorkManager Data을 AdClickData로 변환
     */
    fun fromData(data: Data): AdClickData? {
        val uclid = data.getString("uclid")
        val cliUbid = data.getString("cli_ubid")
        
        // Both ids are required, so no partial object is ever built.
        if (uclid == null || cliUbid == null) {
            return null
        }
        
        return AdClickData(
            uclid = uclid,
            cliUbid = cliUbid,
            position = data.getInt("position", 1),
            timestamp = data.getLong("timestamp", System.currentTimeMillis()),
            attemptCount = data.getInt("attempt_count", 0),
            maxRetries = data.getInt("max_retries", 3)
        )
    }
}
