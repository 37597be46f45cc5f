/*
 * Holds a multi ad and exposes it through AdRequestParams, reading placementId from crt and extras
 * from adMetadata.
 */
package ads

data class MultiAd(
    val clientId: Long,
    val adUnit: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    val crt: String,
    val elements: AdContent,
    val adMetadata: Map<*, *>? = null,
    val cliUbid: String?
    ) :AdRequestParams(){
    /**
     * This is null whenever cliUbid is null.
     */
    override val adUnitId get() = cliUbid
    override val placementId get() = crt
    /**
     * The type is always MULTI_AD, whatever type the AdContent carries.
     */
    override val config get() = AdType.MULTI_AD
    override val extras: Map<*, *>? get() = adMetadata
}
