/*
 * Forwards each ad and cliUbid call unchanged to the wrapped callback.
 */
package ads.carousel

import ads.ImageAd

internal class ImageAdCallbackAdapter(
    private val callback: (ImageAd, String) -> Unit
) : (ImageAd, String) -> Unit {
    override fun invoke(imageAd: ImageAd, cliUbid: String) = callback(imageAd, cliUbid)
}
