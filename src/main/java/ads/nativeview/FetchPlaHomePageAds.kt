/*
 * Fetches home-page product listing ads by calling fetchPlaAds with the placement fixed to
 * AdPlacement.HOME, then parses the returned data string as native ads through the repository.
 */
package ads.nativeview

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.models.enums.AdPlacement
import com.ai.osmos.models.enums.NativeAdFormat

internal class FetchPlaHomePageAds(
    private val repository: AdRendererImpl,
    private val pageId: String,
    private val count: Int,
    private val keyword: String?,
    private val filter: ProductAdsFilter?,
    private val errorCallback: ErrorCallback?
) {
    suspend fun fetch(): Any? {
        val response = repository.adFetcher.fetchPlaAds(
            pageId,
            AdPlacement.HOME,
            count,
            keyword,
            filter,
            errorCallback
        ) ?: return null
        val data = (response as? Map<*, *>)?.let { respMap ->
            (respMap["response"] as? Map<*, *>)?.get("data") as? String
        }
        return if (!data.isNullOrBlank()) {
            // A count above 1 selects the carousel format, so count 2 gives NativeCarouselAd and
            // count 1 a single NativeAd; pageId is passed to the parser either way.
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
