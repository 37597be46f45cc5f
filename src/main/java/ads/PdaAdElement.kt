/*
 * Groups the content of a PDA ad: an optional type and value, an optional size, and two ordered
 * lists of carousel cards and products. equals and hashCode follow the lists' current contents, so
 * changing a list after the element is used as a map key or set entry changes its hash.
 */
package ads

class PdaAdElement(
    val type: String?,
    val value: String?,
    val carouselCards: ArrayList<CarouselAdElement>,
    val width: Int?,
    val height: Int?,
    val productList: ArrayList<ProductItem>,
) {
    override fun toString(): String {
        return "PDAAdElement(type=$type, value=$value, carouselCards=$carouselCards, width=$width," +
                " height=$height, productList=$productList)"
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (carouselCards?.hashCode() ?: 0)
        result = 31 * result + (width?.hashCode() ?: 0)
        result = 31 * result + (height?.hashCode() ?: 0)
        result = 31 * result + productList.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PdaAdElement) return false

        if (type != other.type) return false
        if (value != other.value) return false
        // ArrayList equality is positional: both lists must have the same size and equal items in
        // the same order.
        if (carouselCards != other.carouselCards) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (productList != other.productList) return false

        return true
    }

}
