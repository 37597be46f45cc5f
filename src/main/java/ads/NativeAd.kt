/*
 * Carries one native ad's product data in read-only properties and maps it onto AdRequestParams.
 * placementId reads crt, adUnitId reads the optional cliUbid, config is the fixed NATIVE_AD type,
 * and extras is always null. equals, hashCode and toString each walk the same 24 constructor
 * values in declaration order, so ads built from equal arguments compare equal and hash alike.
 */
package ads

/**
 * Only skuId, productName, mrp, productUrl and crt are required; every other value may be null,
 * and a null adds 0 to the hash.
 */
class NativeAd(
    public val clientId: Long?,
    public val skuId: String,
    public val productName: String,
    public val mrp: Float,
    public val productUrl: String,
    public val storeId: String?,
    public val imageUrl: String?,
    public val videoUrl: String?,
    public val salePrice: Float?,
    public val sellerId: String?,
    public val itemGroupId: String?,
    public val brand: String?,
    public val description: String?,
    public val customLabel0: String?,
    public val customLabel1: String?,
    public val customLabel2: String?,
    public val customLabel3: String?,
    public val customLabel4: String?,
    public val uclid: String?,
    public val categoryL1: String?,
    public val categoryL2: String?,
    public val categoryL3: String?,
    public val cliUbid: String?,
    public val crt: String

) : AdRequestParams() {
    /**
     * The value is the same for every instance, so equals and hashCode leave it out.
     */
    val adType = AdType.NATIVE_AD
    /**
     * placementId is always crt, which is non-null.
     */
    override val placementId: String
        get() = this.crt

    /**
     * Returns null when no cliUbid was given, so callers must handle an absent ad unit id.
     */
    override val adUnitId: String?
        get() = this.cliUbid

    override val extras: MutableMap<*, *>?
        get() = null

    override val config: AdType
        get() = this.adType

    /**
     * The adMetadata=null entry is literal text, not a stored value; it mirrors the constant 0
     * slot in hashCode.
     */
    override fun toString(): String {
        return "NativeAd(clientId=$clientId, skuId=$skuId, productName=$productName, mrp=$mrp, productUrl=$productUrl, " +
                "storeId=$storeId, imageUrl=$imageUrl, videoUrl=$videoUrl, salePrice=$salePrice, sellerId=$sellerId, " +
                "itemGroupId=$itemGroupId, brand=$brand, description=$description, customLabel0=$customLabel0, " +
                "customLabel1=$customLabel1, customLabel2=$customLabel2, customLabel3=$customLabel3, customLabel4=$customLabel4, " +
                "uclid=$uclid, categoryL1=$categoryL1, categoryL2=$categoryL2, categoryL3=$categoryL3, adMetadata=null, " +
                "cliUbid=$cliUbid, crt=$crt)"
    }

    /**
     * Each step multiplies the running total by 31 and adds the next value's hash, and Int
     * overflow simply wraps. For example, with clientId null the seed is 0, so after the skuId
     * step the total is just skuId.hashCode(). Any value compared in equals must also be mixed in
     * here, or equal ads could hash differently.
     */
    override fun hashCode(): Int {
        var result = clientId?.hashCode() ?: 0
        result = 31 * result + skuId.hashCode()
        result = 31 * result + productName.hashCode()
        // Float.hashCode works on the bit pattern, which matches the compareTo check in equals, so
        // NaN hashes consistently and 0.0f and -0.0f stay distinct.
        result = 31 * result + mrp.hashCode()
        result = 31 * result + productUrl.hashCode()
        result = 31 * result + (storeId?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (videoUrl?.hashCode() ?: 0)
        result = 31 * result + (salePrice?.hashCode() ?: 0)
        result = 31 * result + (sellerId?.hashCode() ?: 0)
        result = 31 * result + (itemGroupId?.hashCode() ?: 0)
        result = 31 * result + (brand?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (customLabel0?.hashCode() ?: 0)
        result = 31 * result + (customLabel1?.hashCode() ?: 0)
        result = 31 * result + (customLabel2?.hashCode() ?: 0)
        result = 31 * result + (customLabel3?.hashCode() ?: 0)
        result = 31 * result + (customLabel4?.hashCode() ?: 0)
        result = 31 * result + (uclid?.hashCode() ?: 0)
        result = 31 * result + (categoryL1?.hashCode() ?: 0)
        result = 31 * result + (categoryL2?.hashCode() ?: 0)
        result = 31 * result + (categoryL3?.hashCode() ?: 0)
        result = 31 * result + 0 // adMetadata, always null
        result = 31 * result + (cliUbid?.hashCode() ?: 0)
        result = 31 * result + crt.hashCode()
        return result
    }

    /**
     * Stops at the first differing value. NativeAd is final, so the is check admits only NativeAd
     * instances.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NativeAd) return false
        if (clientId != other.clientId) return false
        if (skuId != other.skuId) return false
        if (productName != other.productName) return false
        // Uses compareTo rather than != so that NaN equals NaN and 0.0f differs from -0.0f, in
        // step with mrp.hashCode().
        if (mrp.compareTo(other.mrp) != 0) return false
        if (productUrl != other.productUrl) return false
        if (storeId != other.storeId) return false
        if (imageUrl != other.imageUrl) return false
        if (videoUrl != other.videoUrl) return false
        if (salePrice != other.salePrice) return false
        if (sellerId != other.sellerId) return false
        if (itemGroupId != other.itemGroupId) return false
        if (brand != other.brand) return false
        if (description != other.description) return false
        if (customLabel0 != other.customLabel0) return false
        if (customLabel1 != other.customLabel1) return false
        if (customLabel2 != other.customLabel2) return false
        if (customLabel3 != other.customLabel3) return false
        if (customLabel4 != other.customLabel4) return false
        if (uclid != other.uclid) return false
        if (categoryL1 != other.categoryL1) return false
        if (categoryL2 != other.categoryL2) return false
        if (categoryL3 != other.categoryL3) return false
        if (cliUbid != other.cliUbid) return false
        if (crt != other.crt) return false

        return true
    }

}
