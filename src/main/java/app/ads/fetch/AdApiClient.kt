/*
 * Builds and sends the SDK's ad-fetch HTTP requests from an AdConfig, implementing
 * AdFetcherSDKInterface. The two display-ad methods assemble parameters with RequestParamsBuilder
 * and send a GET under bsdaBaseUrl. Each product-ad page method folds its page-specific value into
 * a ProductAdsFilter and delegates to fetchPlaAds, which sends a GET under sdaBaseUrl, while
 * fetchTpaPageAds sends a POST instead. Every request-building method logs its inputs first, then
 * builds and sends the request inside SafeInvoker.invokeSafely with the caller's ErrorCallback and
 * returns that call's result. All requests from one instance share a single ApiClient.
 */
package app.ads.fetch

import android.util.Log
import ads.errors.SafeInvoker
import app.ad.parsing.HttpMethod
import com.ai.osmos.models.enums.AdPlacement
import app.state.FlagHolder
import app.tag.ApiClient
import app.tag.QueryEncoder
import app.tag.RequestParamsBuilder
import app.tag.SendRequestCoroutine
import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.ads.TargetingParamsBuilder
import com.ai.osmos.utils.error.ErrorCallback

/**
 * clientId and the base URLs are read from config on each call, not copied at construction.
 */
class AdApiClient(private val config: AdConfig) : AdFetcherSDKInterface {
    /**
     * Created once per AdApiClient and handed to every sendRequest call made by this instance.
     */
    private val httpClient = ApiClient()

    /**
     * The flag is checked on each call, so turning logging on or off takes effect at the next
     * message; messages go to the debug log under the "OSMOS_SDK" tag.
     */
    private fun logValue(message: String) {
        if (FlagHolder.isLoggingEnabled) {
            Log.d("OSMOS_SDK", message)
        }
    }

    override suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>?,
        callback: ErrorCallback?,
    ): Map<String, Any>? {
        // Logging runs before invokeSafely, so these lines are written even when building or
        // sending the request fails afterwards.
        logValue("cli_ubid = $cliUbid")
        logValue("page_type = $pageType")
        logValue("product_count = $productCount")
        logValue("ad_units = $adUnits")
        logValue("targeting_params = ${targetingParams?.toString()}")

        return SafeInvoker.invokeSafely(callback) {
            // A null targeting list gives an empty map, so buildParams always receives a non-null
            // extras map.
            val targetingMap = targetingParams?.let {
                TargetingParamsBuilder.from(it).toMap()
            } ?: emptyMap()

            // includeAu = true together with the ad units is what separates this request from
            // fetchDisplayAdsWithPt, which passes includeAu = false and no ad units.
            val params = RequestParamsBuilder.buildParams(
                clientId = config.clientId,
                includeAu = true,
                cliUbid = cliUbid,
                pageType = pageType,
                pcntAu = productCount,
                au = adUnits,
                extras = targetingMap
            )

            val url = "${config.bsdaBaseUrl}/v2/bsda"

            // Parameters travel in the query string: QueryEncoder turns each map entry into text
            // and the pieces are joined with "&". params = null means no body is sent.
            SendRequestCoroutine.sendRequest(
                method = HttpMethod.GET,
                url = "$url?${params.entries.joinToString("&", transform = QueryEncoder)}",
                params = null,
                apiClient = httpClient
            )
        }
    }

    /**
     * Same flow as fetchDisplayAdsWithAu, but without ad units and against the "/pt" path.
     */
    override suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        callback: ErrorCallback?,
    ): Map<String, Any>? {
        logValue("cli_ubid = $cliUbid")
        logValue("page_type = $pageType")
        logValue("product_count = $productCount")
        logValue("targeting_params = ${targetingParams?.toString()}")

        return SafeInvoker.invokeSafely(callback) {
            val targetingMap = targetingParams?.let {
                TargetingParamsBuilder.from(it).toMap()
            } ?: emptyMap()

            val params = RequestParamsBuilder.buildParams(
                clientId = config.clientId,
                includeAu = false,
                cliUbid = cliUbid,
                pageType = pageType,
                pcntAu = productCount,
                extras = targetingMap
            )

            val url = "${config.bsdaBaseUrl}/v2/bsda/pt"
            SendRequestCoroutine.sendRequest(
                method = HttpMethod.GET,
                url = "$url?${params.entries.joinToString("&", transform = QueryEncoder)}",
                params = null,
                apiClient = httpClient
            )

        }
    }

    /**
     * Common path for every product-ad page method except fetchTpaPageAds; the page type reaches
     * the server as pageType.label.
     */
    override suspend fun fetchPlaAds(
        cliUbid: String,
        pageType: AdPlacement,
        productCount: Int,
        pageName: String?,
        filter: ProductAdsFilter?,
        callback: ErrorCallback?,
    ): Map<String, Any>? {

        logValue("cli_ubid = $cliUbid")
        logValue("page_name = $pageName")
        logValue("page_type = ${pageType.label}")
        logValue("product_count = $productCount")
        logValue("filters = ${filter?.toString()}")

        return SafeInvoker.invokeSafely(callback) {
            // A null filter adds no parameters beyond the fixed ones below.
            val filterMap = filter?.toMap() ?: emptyMap()

            val clientId = config.clientId

            // Example: a filter map {"brand": ["a","b"], "in_stock": true} adds the keys "brand[]"
            // and "in_stock". Filters are added last, so a non-list filter key equal to a fixed
            // key overwrites it, while a list-valued one lands under its "[]" key instead.
            val params = mutableMapOf<String, Any>()
            params["cli_ubid"] = cliUbid
            params["page_type"] = pageType.label
            // The count is stored as a string here, whereas fetchTpaPageAds keeps it as an Int.
            params["pcnt"] = productCount.toString()

            params["client_id"] = clientId
            params["os_name"] = "ANDROID"
            // Both OS values are fixed literals, not read from the device.
            params["os_version"] = "2.2.0"

            // An empty page name is left out as well as a null one; fetchTpaPageAds leaves out
            // only null.
            if (!pageName.isNullOrEmpty()) {
                params["page_name"] = pageName
            }

            // List-valued filters are sent with array-style keys
            filterMap.forEach { (k, v) ->
                if (v is List<*>) params["$k[]"] = v else params[k] = v
            }

            val url = "${config.sdaBaseUrl}/sda"

            SendRequestCoroutine.sendRequest(
                method = HttpMethod.GET,
                url = "$url?${params.entries.joinToString("&", transform = QueryEncoder)}",
                params = null,
                apiClient = httpClient
            )
        }
    }

    override suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        productCount: Int,
        keyword: String,
        pageName: String?,
        filter: ProductAdsFilter?,
        callback: ErrorCallback?,
    ): Map<String, Any>? {
        // The keyword is always present: with no caller filter it becomes the whole filter,
        // otherwise it is combined with the caller's filter through mergeFilters.
        val finalFilter =
            filter?.mergeFilters(
                ProductAdsFilter.keywords(listOf(keyword))
            ) ?: ProductAdsFilter.keywords(listOf(keyword))

        // Delegates with the page type fixed to AdPlacement.SEARCH.
        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = AdPlacement.SEARCH,
            productCount = productCount,
            pageName = pageName,
            filter = finalFilter,
            callback = callback
        )
    }

    /**
     * The caller's filter is passed through unchanged, so a null filter means no filter
     * parameters.
     */
    override suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        productCount: Int,
        pageName: String?,
        filter: ProductAdsFilter?,
        callback: ErrorCallback?,
    ): Map<String, Any>? {
        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = AdPlacement.HOME,
            productCount = productCount,
            pageName = pageName,
            filter = filter,
            callback = callback
        )
    }

    override suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        productCount: Int,
        categories: List<String>,
        pageName: String?,
        filter: ProductAdsFilter?,
        callback: ErrorCallback?,
    ): Map<String, Any>? {
        // As with search, the categories become the filter or are merged into the given one.
        val finalFilter = filter?.mergeFilters(ProductAdsFilter.categories(categories))
            ?: ProductAdsFilter.categories(categories)

        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = AdPlacement.CATEGORY,
            productCount = productCount,
            pageName = pageName,
            filter = finalFilter,
            callback = callback
        )
    }

    /**
     * Builds the same SKU filter as fetchPlaPurchasePageAds; the two differ only in the
     * AdPlacement passed.
     */
    override suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String?,
        filter: ProductAdsFilter?,
        callback: ErrorCallback?,
    ): Map<String, Any>? {
        val finalFilter = filter?.mergeFilters(ProductAdsFilter.skuIds(skuIds))
            ?: ProductAdsFilter.skuIds(skuIds)

        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = AdPlacement.PRODUCT,
            productCount = productCount,
            pageName = pageName,
            filter = finalFilter,
            callback = callback
        )
    }

    override suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String?,
        filter: ProductAdsFilter?,
        callback: ErrorCallback?,
    ): Map<String, Any>? {
        // Same SKU filter as the product page, sent with AdPlacement.PURCHASE.
        val finalFilter = filter?.mergeFilters(ProductAdsFilter.skuIds(skuIds))
            ?: ProductAdsFilter.skuIds(skuIds)

        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = AdPlacement.PURCHASE,
            productCount = productCount,
            pageName = pageName,
            filter = finalFilter,
            callback = callback
        )
    }

    /**
     * This does not go through fetchPlaAds. It posts its params as a JSON body to /sda/v1 with
     * page_type fixed to "TPA".
     */
    override suspend fun fetchTpaPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String?,
        filter: ProductAdsFilter?,
        callback: ErrorCallback?,
    ): Map<String, Any>? {
        // Logged before invokeSafely, as in the other fetch methods.
        logValue("cli_ubid = $cliUbid")
        logValue("page_name = $pageName")
        logValue("product_count = $productCount")
        logValue("sku_ids = $skuIds")
        logValue("filters = ${filter?.toString()}")

        return SafeInvoker.invokeSafely(callback) {
            val clientId = config.clientId
            // Unlike fetchPlaAds, list-valued filters keep their plain keys here, with no "[]"
            // suffix.
            val filterMap = filter?.toMap() ?: emptyMap()

            // The values stay typed (Int count, list of SKU ids) because they travel in the JSON
            // body, not as a query string.
            val params: MutableMap<String, Any> = mutableMapOf(
                "cli_ubid" to cliUbid,
                "pcnt" to productCount,
                "page_type" to "TPA",
                "client_id" to clientId,
                "sku_ids" to skuIds,
            ).apply {
                // Added whenever it is non-null, even if it is empty.
                if (pageName != null) {
                    this["page_name"] = pageName
                }
            }.apply {
                // Filters are put last, so a filter key equal to any key above, such as page_type
                // or page_name, replaces that value.
                putAll(filterMap)
            }

            val url = "${config.sdaBaseUrl}/sda/v1"
            // The URL carries no query string; every parameter goes in the POST body.
            SendRequestCoroutine.sendRequest(
                method = HttpMethod.POST,
                url = url,
                params = params,
                apiClient = httpClient
            )
        }
    }
}
