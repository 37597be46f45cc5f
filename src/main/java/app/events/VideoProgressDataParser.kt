/*
 * Rebuilds a VideoProgressData from WorkManager input Data, returning null unless both ids are
 * present.
 */
package app.events

import androidx.work.Data

object VideoProgressDataParser {
    /**
     * WorkManager Data을 VideoProgressData로 변환
     */
    fun fromData(data: Data): VideoProgressData? {
        val uclid = data.getString("uclid")
        val cliUbid = data.getString("cli_ubid")
        
        // 필수 데이터 검증
        if (uclid == null || cliUbid == null) {
            return null
        }
        
        // A missing video_duration_sec becomes 0f, so the event reads as zero length, and the
        // timestamp falls back to the time of parsing rather than the time of the event.
        return VideoProgressData(
            uclid = uclid,
            cliUbid = cliUbid,
            videoViewSec = data.getFloat("video_view_sec", 0f),
            videoDurationSec = data.getFloat("video_duration_sec", 0f),
            position = data.getInt("position", 1),
            timestamp = data.getLong("timestamp", System.currentTimeMillis()),
            attemptCount = data.getInt("attempt_count", 0),
            maxRetries = data.getInt("max_retries", 3)
        )
    }
}
