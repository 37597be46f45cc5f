/*
 * Fetches product listing ads for a product page, identified by productId plus a list of
 * productIds, and turns the nested data string into native ads through the repository's parser.
 */
package ads.nativeview

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.models.enums.NativeAdFormat

internal class FetchPlaProductPageAds(
    private val repository: AdRendererImpl,
    private val productId: String,
    private val count: Int,
    private val productIds: List<String>,
    private val sortKey: String?,
    private val filter: ProductAdsFilter?,
    private val errorCallback: ErrorCallback?
) {
    suspend fun fetch(): Any? {
        // A null response returns null at once; a response whose data is absent or blank returns
        // an empty map instead.
        val response = repository.adFetcher.fetchPlaProductPageAds(productId, count, productIds, sortKey, filter, errorCallback)
            ?: return null
        
        val data = (response as? Map<*, *>)?.let { respMap ->
            (respMap["response"] as? Map<*, *>)?.get("data") as? String
        }
        return if (!data.isNullOrBlank()) {
            // The parser receives productId, not the productIds list.
            if (count > 1) {
                repository.parseNativeAdResponse(data, productId, NativeAdFormat.NativeCarouselAd)
            } else {
                repository.parseNativeAdResponse(data, productId, NativeAdFormat.NativeAd)
            }
        } else {
            emptyMap<Any, Any>()
        }
    }
}
