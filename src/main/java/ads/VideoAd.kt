/*
 * Holds one ranked video ad for a client and ad unit, and exposes its fields through the
 * AdRequestParams overrides, for example adMetadata as extras and crt as placementId.
 */
package ads

data class VideoAd(
    val clientId : Long,
    val adUnit   : String,
    val rank     : Int,

    val clickTrackingUrl      : String,
    val impressionTrackingUrl : String,


    val uclid : String,
    val crt   : String,

    val elements: AdContent,
    val adMetadata : Map<String ,Any?>? =null,

    val cliUbid : String? ="",
) : AdRequestParams(){
    override val extras: Map<String, Any?>?
        get() = adMetadata

    override val adUnitId: String?
        get() = cliUbid

    override val placementId: String
        get() = crt

    /**
     * Parsed from elements.type again on every read.
     */
    override val config: AdType
        get() = AdType.Companion.parse(elements.type)

    /** The URL the player plays (the media URL of elements). */
    val videoUrl: String get() = elements.videoUrl
}
