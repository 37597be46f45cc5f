package ads.nativeview

import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Fetches display ads for one ad unit and parses them in the given format; the result is null when
 * the response carries no usable data.
 */
internal class FetchDisplayAds(
    private val adUnitId: String,
    private val repository: AdRendererImpl,
    private val cliUbid: String,
    private val pageType: String,
    private val count: Int,
    private val targetingParams: List<TargetingParams>?,
    private val errorCallback: ErrorCallback?,
    private val format: DisplayAdFormat
) {
    suspend fun fetch(): Any? {
        // The single ad unit id is sent as a one-element list
        val internalAdUnitIds = arrayListOf(adUnitId)

        val response = repository.adFetcher.fetchDisplayAdsWithAu(
            cliUbid,
            pageType,
            count,
            internalAdUnitIds,
            targetingParams,
            errorCallback
        )
        
        // Read the "data" string from the nested "response" map and parse it
        val data = (response as? Map<*, *>)?.let { respMap ->
            (respMap["response"] as? Map<*, *>)?.get("data") as? String
        }
        // A missing response, a response that is not a map, or a null or blank "data" string all
        // yield null here, unlike the native ad fetchers, which return an empty map.
        return if (!data.isNullOrBlank()) {
            repository.parseDisplayAdResponse(data, cliUbid, format)
        } else null
    }
}
