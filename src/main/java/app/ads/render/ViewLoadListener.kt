/*
 * Forwards each view-load event's map and string unchanged to the view's current
 * onViewLoadListener, if one is set.
 */
package app.ads.render

import com.ai.osmos.ads.views.PDAAdHorizontalView

class ViewLoadListener(private val view: PDAAdHorizontalView) : Function2<Map<String, Any?>, String, Unit> {

    override fun invoke(p1: Map<String, Any?>, p2: String) {
        view.onViewLoadListener?.invoke(p1, p2)
    }
}
