/*
 * Rebuilds a VideoActionData from WorkManager input Data. The two ids and the action type string
 * are required, and that string must equal the actionType of some VideoActionType, or the result
 * is null.
 */
package app.events

import androidx.work.Data

import com.ai.osmos.models.events.VideoActionType

object VideoActionDataParser {
    /**
     * WorkManager Data을 VideoActionData로 변환
     */
    fun fromData(data: Data): VideoActionData? {
        val uclid = data.getString("uclid")
        val cliUbid = data.getString("cli_ubid")
        val actionTypeString = data.getString("action_type")
        
        // 필수 데이터 검증
        if (uclid == null || cliUbid == null || actionTypeString == null) {
            return null
        }
        
        // actionType 문자열을 VideoActionType enum으로 변환
        val actionType = VideoActionType.values().find { it.actionType == actionTypeString }
            ?: return null
        
        // Absent optional keys take defaults: 0 seconds viewed, position 1, zero attempts, three
        // retries, and the parse time as the timestamp.
        return VideoActionData(
            uclid = uclid,
            cliUbid = cliUbid,
            actionType = actionType,
            videoViewSec = data.getFloat("video_view_sec", 0f),
            position = data.getInt("position", 1),
            timestamp = data.getLong("timestamp", System.currentTimeMillis()),
            attemptCount = data.getInt("attempt_count", 0),
            maxRetries = data.getInt("max_retries", 3)
        )
    }
}
