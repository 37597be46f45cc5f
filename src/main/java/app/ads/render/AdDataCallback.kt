/*
 * Adapts a click callback: the incoming map is ignored, and the wrapped callback, if present,
 * receives the image ad's request parameters instead.
 */
package app.ads.render

import ads.ImageAd
import app.view.toRequestParams

class AdDataCallback(private val callback: ((Map<String, Any?>) -> Unit)?, private val adData: ImageAd)
    :Function1<Map<String, Any?>, Unit> {
    override fun invoke(p1: Map<String, Any?>) {
        callback?.invoke(adData.toRequestParams())
    }
}
