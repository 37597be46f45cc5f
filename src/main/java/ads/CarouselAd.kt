/*
 * Holds one carousel ad and exposes it through AdRequestParams, with extras from adMetadata,
 * adUnitId from cliUbid and placementId from crt.
 */
package ads

data class CarouselAd(
    val clientId: Long,
    val adUnit: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    val crt: String,
    val elements: CarouselAdElementsWrapper,
    val adMetadata: Map<*, *>? = null,
    val cliUbid: String?,
) : AdRequestParams() {
    override val extras: Map<*, *>? get() = adMetadata
    override val adUnitId get() = cliUbid
    override val placementId get() = crt
    /**
     * The type is fixed at CAROUSEL and does not depend on the media types of the items.
     */
    override val config get() = AdType.CAROUSEL
}
