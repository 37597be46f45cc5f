/*
 * Describes one product inside a PdaAdElement's productList, with its own seller, rank and
 * tracking identifiers, and defines value equality over all 24 constructor values. Unlike in
 * NativeAd, storeId, uclid, sellerClientId and rank are required here, so they are hashed directly
 * without a null fallback. hashCode, equals and toString visit the values in declaration order,
 * and PdaAdElement's equality and hash depend on these methods through its list.
 */
package ads

class ProductItem(
    val skuId: String,
    val productName: String,
    val mrp: Float,
    val storeId: String,
    val productUrl: String,
    val imageUrl: String?,
    val videoUrl: String?,
    val salePrice: Float?,
    val sellerId: String?,
    val itemGroupId: String?,
    val brand: String?,
    val description: String?,
    val customLabel0: String?,
    val customLabel1: String?,
    val customLabel2: String?,
    val customLabel3: String?,
    val customLabel4: String?,
    val categoryL1: String?,
    val categoryL2: String?,
    val categoryL3: String?,
    val sellerClientId: Long,
    val uclid: String,
    val rank: Int,
    val cliUbid: String?
) {

    /**
     * Values are printed in declaration order, and unlike NativeAd and PdaAd there is no
     * adMetadata entry.
     */
    override fun toString(): String {
        return "ProductItem(skuId=$skuId, productName=$productName, mrp=$mrp, storeId=$storeId, " +
                "productUrl=$productUrl, imageUrl=$imageUrl, videoUrl=$videoUrl, salePrice=$salePrice, " +
                "sellerId=$sellerId, itemGroupId=$itemGroupId, brand=$brand, description=$description, " +
                "customLabel0=$customLabel0, customLabel1=$customLabel1, customLabel2=$customLabel2, " +
                "customLabel3=$customLabel3, customLabel4=$customLabel4, categoryL1=$categoryL1, " +
                "categoryL2=$categoryL2, categoryL3=$categoryL3, sellerClientId=$sellerClientId, " +
                "uclid=$uclid, rank=$rank, cliUbid=$cliUbid)"
    }

    /**
     * This uses the same 31-multiplier chain as NativeAd: each step multiplies the running total
     * by 31 and adds the next value's hash, with null contributing 0 and overflow wrapping. For
     * example, if skuId hashed to 2 and productName to 5, the total after two steps would be
     * 31*2+5 = 67.
     */
    override fun hashCode(): Int {
        var result = skuId.hashCode()
        result = 31 * result + productName.hashCode()
        result = 31 * result + mrp.hashCode()
        result = 31 * result + storeId.hashCode()
        result = 31 * result + productUrl.hashCode()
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
        result = 31 * result + (categoryL1?.hashCode() ?: 0)
        result = 31 * result + (categoryL2?.hashCode() ?: 0)
        result = 31 * result + (categoryL3?.hashCode() ?: 0)
        // Long.hashCode folds the high and low 32 bits together, so ids that differ only in the
        // upper half still change the hash.
        result = 31 * result + sellerClientId.hashCode()
        result = 31 * result + uclid.hashCode()
        result = 31 * result + rank
        result = 31 * result + (cliUbid?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns false at the first mismatch. ProductItem is final, so the is check admits only
     * ProductItem instances.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductItem) return false

        if (skuId != other.skuId) return false
        if (productName != other.productName) return false
        // compareTo keeps mrp equality consistent with Float.hashCode: NaN matches NaN, and 0.0f
        // does not match -0.0f.
        if (mrp.compareTo(other.mrp) != 0) return false
        if (storeId != other.storeId) return false
        if (productUrl != other.productUrl) return false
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
        if (categoryL1 != other.categoryL1) return false
        if (categoryL2 != other.categoryL2) return false
        if (categoryL3 != other.categoryL3) return false
        if (sellerClientId != other.sellerClientId) return false
        if (uclid != other.uclid) return false
        if (rank != other.rank) return false
        if (cliUbid != other.cliUbid) return false

        return true
    }
}
