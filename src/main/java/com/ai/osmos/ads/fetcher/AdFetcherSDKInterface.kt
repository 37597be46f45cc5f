/*
 * Declares the suspending contract for fetching ads: display ads by ad unit or by page type, and
 * product listing ads for a general placement, per page kind (search, home, category, product,
 * purchase), and a TPA page variant. Every method takes a cliUbid and a product count, returns a
 * nullable map keyed by strings, and accepts an optional ErrorCallback that defaults to null.
 */
package com.ai.osmos.ads.fetcher

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.models.enums.AdPlacement

/**
 * Default argument values apply through this interface type; implementations cannot redeclare
 * them, since Kotlin forbids overriding functions from specifying defaults.
 */
interface AdFetcherSDKInterface {
    /**
     * fetchDisplayAdsWithPt below takes the same arguments except adUnits, which names the ad
     * units this request asks to fill.
     */
    suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaAds(
        cliUbid: String,
        pageType: AdPlacement,
        productCount: Int,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        productCount: Int,
        keyword: String,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        productCount: Int,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        productCount: Int,
        categories: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchTpaPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

}
