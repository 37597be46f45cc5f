package ads.carousel

import ads.ImageAd
import app.view.toElementMap

/** Invokes the switch-and-fetch lambda with this ad's element map, ignoring its own argument. */
internal class ElementMapCallback(
    private val onClick: ((Map<String, Any?>) -> Unit)?,
    private val imageAd: ImageAd,
) : (Map<String, Any?>) -> Unit {
    /**
     * The argument is discarded, and nothing happens when onClick is null.
     */
    override fun invoke(p1: Map<String, Any?>) {
        onClick?.invoke(imageAd.toElementMap())
    }
}
