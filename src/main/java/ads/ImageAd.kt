/*
 * Holds an ad built on AdContent and exposes it through AdRequestParams, with extras, adUnitId and
 * placementId read from adMetadata, cliUbid and crt.
 */
package ads

data class ImageAd(
    val clientId: Long,
    val adUnit: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    val crt: String,
    val elements: AdContent,
    val adMetadata: Map<*, *>? = null,
    val cliUbid: String?,
) : AdRequestParams() {
    override val extras: Map<*, *>? get() = adMetadata
    override val adUnitId get() = cliUbid
    override val placementId get() = crt
    /**
     * The type is parsed from the content's type string, so "video" gives VIDEO, and null gives
     * UNKNOWN.
     */
    override val config get() = AdTypeParser.parse(elements.type)
}
