/*
 * Fetches product listing ads for one page and placement via the repository's fetcher, takes the
 * data string from the nested response map and passes it to the repository's native-ad parser.
 */
package ads.nativeview

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.models.enums.AdPlacement
import com.ai.osmos.models.enums.NativeAdFormat

internal class FetchPlaAds(
    private val repository: AdRendererImpl,
    private val pageId: String,
    private val placement: AdPlacement,
    private val count: Int,
    private val keyword: String?,
    private val filter: ProductAdsFilter?,
    private val errorCallback: ErrorCallback?
) {
    suspend fun fetch(): Any? {
        // Null from the fetcher returns null, unlike missing data, which returns an empty map.
        val response = repository.adFetcher.fetchPlaAds(pageId, placement, count, keyword, filter, errorCallback)
            ?: return null
        
        val data = (response as? Map<*, *>)?.let { respMap ->
            (respMap["response"] as? Map<*, *>)?.get("data") as? String
        }
        return if (!data.isNullOrBlank()) {
            // Example: count 3 parses as NativeCarouselAd; count 1, 0 or negative parses as
            // NativeAd.
            if (count > 1) {
                repository.parseNativeAdResponse(data, pageId, NativeAdFormat.NativeCarouselAd)
            } else {
                repository.parseNativeAdResponse(data, pageId, NativeAdFormat.NativeAd)
            }
        } else {
            emptyMap<Any, Any>()
        }
    }
}
