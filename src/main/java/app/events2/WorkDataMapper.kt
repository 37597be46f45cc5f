/*
 * Rebuilds an AdConfig from WorkManager input Data: a missing clientId or eventTrackingHost
 * becomes an empty string, and debug defaults to false.
 */
package app.events2

import androidx.work.Data
import com.ai.osmos.core.AdConfig

object WorkDataMapper {
    @JvmStatic
    fun fromWorkData(workData: Data): AdConfig {
        val clientId = workData.getString("clientId") ?: ""
        val debug = workData.getBoolean("debug", false)
        val trackingHost = workData.getString("eventTrackingHost") ?: ""
        return AdConfig(clientId, debug, "", "", trackingHost)
    }
}
