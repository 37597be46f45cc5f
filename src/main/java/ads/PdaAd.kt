/*
 * Wraps one ranked ad unit with its tracking URLs and a single PdaAdElement, and maps itself onto
 * AdRequestParams the same way NativeAd does: crt as placementId, the optional cliUbid as
 * adUnitId, a fixed PDA_AD config and null extras. Equality and hashing cover the same nine
 * values, and the nested elements value is compared and hashed through PdaAdElement's own methods.
 */
package ads

class PdaAd(
    public val clientId: Long,
    public val adUnit: String,
    public val rank: Int,
    public val clickTrackingUrl: String,
    public val impressionTrackingUrl: String,
    public val uclid: String,
    public val elements: PdaAdElement,
    public val crt: String,
    val cliUbid: String?,

) : AdRequestParams() {
    val adType = AdType.PDA_AD
    override val placementId: String
        get() = this.crt

    override val adUnitId: String?
        get() = this.cliUbid

    override val extras: MutableMap<*, *>?
        get() = null

    override val config: AdType
        get() = this.adType

    override fun toString(): String {
        return "PDAAd(clientId=$clientId, adUnit=$adUnit, rank=$rank, clickTrackingUrl=$clickTrackingUrl, impressionTrackingUrl=$impressionTrackingUrl, uclid=$uclid, elements=$elements, crt=$crt, adMetadata=null, cliUbid=$cliUbid)"
    }

    override fun hashCode(): Int {
        var result = clientId.hashCode()
        result = 31 * result + adUnit.hashCode()
        // rank is already an Int, so it is added as is, since its hash would be the same number.
        result = 31 * result + rank
        result = 31 * result + clickTrackingUrl.hashCode()
        result = 31 * result + impressionTrackingUrl.hashCode()
        result = 31 * result + uclid.hashCode()
        result = 31 * result + elements.hashCode()
        result = 31 * result + crt.hashCode()
        result = 31 * result + 0 // adMetadata, always null
        result = 31 * result + (cliUbid?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PdaAd) return false

        if (clientId != other.clientId) return false
        if (adUnit != other.adUnit) return false
        if (rank != other.rank) return false
        if (clickTrackingUrl != other.clickTrackingUrl) return false
        if (impressionTrackingUrl != other.impressionTrackingUrl) return false
        if (uclid != other.uclid) return false
        // This delegates to PdaAdElement.equals, which compares its two lists item by item.
        if (elements != other.elements) return false
        if (crt != other.crt) return false
        if (cliUbid != other.cliUbid) return false

        return true
    }

}
