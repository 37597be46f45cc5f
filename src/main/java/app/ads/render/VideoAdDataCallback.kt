/*
 * Ignores the incoming map and sends the VideoAd's element map to callback, and does nothing when
 * callback is null.
 */
package app.ads.render

import ads.VideoAd
import app.view.toElementMap

class VideoAdDataCallback(
    private val callback: ((Map<String, Any?>) -> Unit)?,
    private val adData: VideoAd
) : (Map<String, Any?>) -> Unit {
    override fun invoke(it: Map<String, Any?>) {
        callback?.invoke(adData.toElementMap())
    }
}
