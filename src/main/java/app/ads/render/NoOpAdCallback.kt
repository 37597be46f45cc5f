/*
 * Image-ad callback that ignores the ad and ubid it receives.
 */
package app.ads.render

import ads.ImageAd

object NoOpAdCallback : (ImageAd, String) -> Unit {
    override fun invoke(ad: ImageAd, ubid: String) {}
}
