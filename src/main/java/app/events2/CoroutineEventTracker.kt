/*
 * Turns each event callback into fire-and-forget work. Every override launches a coroutine on
 * Dispatchers.IO in the supplied scope and calls the matching inherited tracking method, then
 * returns before the send runs. Cancelling that scope drops sends that have not finished.
 */
package app.events2

import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CoroutineEventTracker(
    private val coroutineScope: CoroutineScope,
    config: AdConfig
) : AdEventTracker(config) {

    /**
     * Parameters arrive as uclid, position, cliUbid but are passed on in the order uclid, cliUbid,
     * position.
     */
    override fun onEvent(uclid: String, position: Int, cliUbid: String) {
        coroutineScope.launch(Dispatchers.IO) {
            trackAdImpression(uclid, cliUbid, position)
        }
    }

    override fun onAction(uclid: String, cliUbid: String) {
        coroutineScope.launch(Dispatchers.IO) {
            trackAdClick(uclid, cliUbid)
        }
    }

    override fun onVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
        coroutineScope.launch(Dispatchers.IO) {
            trackVideoAction(uclid, cliUbid, actionType, videoViewSec)
        }
    }

    override fun onProgress(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) {
        coroutineScope.launch(Dispatchers.IO) {
            trackVideoProgress(uclid, cliUbid, videoViewSec, videoDurationSec)
        }
    }
}
