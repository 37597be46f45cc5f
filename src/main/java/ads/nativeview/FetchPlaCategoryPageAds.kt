/*
 * Fetches product listing ads for a category page, keyed by categoryId and a product id list with
 * optional sort key and filter, then parses the nested data string into native ads through the
 * repository.
 */
package ads.nativeview

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.models.enums.NativeAdFormat

internal class FetchPlaCategoryPageAds(
    private val repository: AdRendererImpl,
    private val categoryId: String,
    private val count: Int,
    private val productIds: List<String>,
    private val sortKey: String?,
    private val filter: ProductAdsFilter?,
    private val errorCallback: ErrorCallback?
) {
    suspend fun fetch(): Any? {
        val response = repository.adFetcher.fetchPlaCategoryPageAds(categoryId, count, productIds, sortKey, filter, errorCallback)
            ?: return null
        
        // Any layer that is not a map, or a data value that is not a String, yields null here and
        // ends in the empty map.
        val data = (response as? Map<*, *>)?.let { respMap ->
            (respMap["response"] as? Map<*, *>)?.get("data") as? String
        }
        return if (!data.isNullOrBlank()) {
            if (count > 1) {
                repository.parseNativeAdResponse(data, categoryId, NativeAdFormat.NativeCarouselAd)
            } else {
                repository.parseNativeAdResponse(data, categoryId, NativeAdFormat.NativeAd)
            }
        } else {
            emptyMap<Any, Any>()
        }
    }
}
