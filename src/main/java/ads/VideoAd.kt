package ads

data class VideoAd(
    val clientId : Long,
    val au       : String,
    val rank     : Int,

    val clickTrackingUrl      : String,
    val impressionTrackingUrl : String,


    val uclid : String,
    val crt   : String,

    val elements: AdContent,
    val adMetadata : Map<String ,Any?>? =null,

    val cliUbid : String? ="",
) : AdRequestParams(){
    override fun getExtras(): Map<String, Any?>? {
        return adMetadata
    }

    override fun getAdUnitId(): String? {
        return cliUbid
    }

    override fun getPlacementId(): String {
        return crt
    }

    override fun getConfig(): AdType {
        // The ad type is derived from elements.type on each call rather than stored, so it always
        // follows the current content.
        return AdType.Companion.parse(elements.type)
    }
}
