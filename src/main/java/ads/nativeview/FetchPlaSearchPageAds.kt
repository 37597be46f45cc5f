/*
 * Fetches search-page product listing ads for a required keyword with optional sort key and
 * filter, then parses the nested data string into native ads through the repository's parser.
 */
package ads.nativeview

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.models.enums.NativeAdFormat

internal class FetchPlaSearchPageAds(
    private val repository: AdRendererImpl,
    private val pageId: String,
    private val count: Int,
    private val keyword: String,
    private val sortKey: String?,
    private val filter: ProductAdsFilter?,
    private val errorCallback: ErrorCallback?
) {
    /**
     * The keyword is passed through unchanged; a null response gives null and
     * missing or blank data gives an empty map.
     */
    suspend fun fetch(): Any? {
        val response = repository.adFetcher.fetchPlaSearchPageAds(pageId, count, keyword, sortKey, filter, errorCallback)
            ?: return null
        
        // The data is read from response["response"]["data"]; a non-map layer or a non-String
        // value counts as missing.
        val data = (response as? Map<*, *>)?.let { respMap ->
            (respMap["response"] as? Map<*, *>)?.get("data") as? String
        }
        return if (!data.isNullOrBlank()) {
            // Example: count 2 yields NativeCarouselAd and count 1 yields NativeAd; pageId goes to
            // the parser in both cases.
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
