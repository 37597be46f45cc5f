/*
 * Fetches ads for a page from a list of tpaIds of any element type, with optional sort key and
 * filter, and parses the nested data string from the response into native ads through the
 * repository.
 */
package ads.nativeview

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.models.enums.NativeAdFormat

internal class FetchTpaPageAds(
    private val repository: AdRendererImpl,
    private val pageId: String,
    private val count: Int,
    private val tpaIds: List<Any>,
    private val sortKey: String?,
    private val filter: ProductAdsFilter?,
    private val errorCallback: ErrorCallback?
) {
    suspend fun fetch(): Any? {
        // Null from the fetcher returns null rather than an empty map.
        val response = repository.adFetcher.fetchTpaPageAds(pageId, count, tpaIds, sortKey, filter, errorCallback)
            ?: return null
        
        val data = (response as? Map<*, *>)?.let { respMap ->
            (respMap["response"] as? Map<*, *>)?.get("data") as? String
        }
        return if (!data.isNullOrBlank()) {
            // A count above 1 chooses the carousel format.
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
