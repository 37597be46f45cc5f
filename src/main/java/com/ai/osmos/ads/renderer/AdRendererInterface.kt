package com.ai.osmos.ads.renderer

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.models.enums.AdPlacement
import com.ai.osmos.models.enums.NativeAdFormat

/**
 * Every fetch and parse method returns its result as a Map<String, Any> rather than a typed model.
 * Optional filters, targeting and error callbacks default to null, so callers pass only what a
 * placement needs.
 */
interface AdRendererInterface {

    /**
     * Fetch PDA Ads with ad units
     */
    suspend fun fetchPdaAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Fetch Carousel Ads with ad units
     */
    suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Fetch Multi-Ad Carousel Ads with ad units
     */
    suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        productCount: Int,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Fetch keyword-based Native PLA Ads for Search page
     */
    suspend fun fetchNativePlaSearchPageAds(
        cliUbid: String,
        productCount: Int,
        keyword: String,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Fetch TPA page Native PLA Ads
     */
    suspend fun fetchNativePlaTpaPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Fetch Home page Native PLA Ads
     */
    suspend fun fetchNativePlaHomePageAds(
        cliUbid: String,
        productCount: Int,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Fetch Category Page Native PLA Ads
     */
    suspend fun fetchNativePlaCategoryPageAds(
        cliUbid: String,
        productCount: Int,
        categories: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Fetch Purchase page Native PLA Ads
     */
    suspend fun fetchNativePlaPurchasePageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Fetch Native PLA Ads for Product Page with SKU IDs
     */
    suspend fun fetchNativePlaProductPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Fetch Native PLA Ads
     */
    suspend fun fetchNativePlaAds(
        cliUbid: String,
        pageType: AdPlacement,
        productCount: Int,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Parse display ad response
     */
    fun parseDisplayAdResponse(
        adData: String, 
        cliUbid: String, 
        adFormat: DisplayAdFormat
    ): Map<String, Any>

    /**
     * Fetch Banner Ads
     */
    suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>

    /**
     * Parse native ad response
     */
    fun parseNativeAdResponse(
        adData: String, 
        cliUbid: String, 
        adFormat: NativeAdFormat
    ): Map<String, Any>
}
