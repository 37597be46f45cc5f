/*
 * A do-nothing listener taking an image ad and a string.
 */
package ads.carousel

import ads.ImageAd

internal val NoOpImageAdListener: (ImageAd, String) -> Unit = { _, _ -> }
