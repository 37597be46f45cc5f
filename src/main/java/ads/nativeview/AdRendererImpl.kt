/*
 * Implements the renderer interface by building a new fetcher object for each request and running
 * its fetch inside SafeInvoker.invokeSafely with the caller's errorCallback. FetchDisplayAds
 * serves banner, carousel, multi-ad carousel and PDA requests, and each PLA page type has its own
 * fetcher. Every fetcher is handed this renderer as its repository. Each fetch result passes
 * through orEmptyAdMap, so callers always get a map. The two parse methods turn raw JSON text into
 * that map through DisplayAdParser or NativeAdParser, and rethrow any escaping exception as a
 * ServiceException with code ERROR_PARSING_AD_DATA.
 */
package ads.nativeview

import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.utils.error.ErrorCallback
import app.ads.fetch.AdApiClient
import ads.errors.SafeInvoker
import ads.errors.ServiceException
import com.ai.osmos.models.enums.AdPlacement
import com.ai.osmos.models.enums.NativeAdFormat
import kotlin.text.isBlank

internal class AdRendererImpl(
  config: AdConfig,
) : AdRendererInterface {
  /**
   * Built once from the constructor's config, when the renderer itself is created.
   */
  val adFetcher = AdApiClient(config)


  /**
   * Banner, carousel and PDA fetches request a single ad, passing 1 as the count. Only the
   * multi-ad carousel forwards the caller's count. FetchDisplayAds takes the ad unit first, then
   * cliUbid and pageType. A failed fetch (reported to errorCallback) gives an empty map.
   */
  override suspend fun fetchBannerAdsWithAu(
    cliUbid: String,
    pageType: String,
    adUnit: String,
    targetingParams: List<TargetingParams>?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // The second argument is this renderer. DisplayAdFormat.Banner is the only thing that sets
      // this call apart from the carousel and PDA fetches.
      FetchDisplayAds(adUnit, this, cliUbid, pageType, 1, targetingParams, errorCallback, DisplayAdFormat.Banner).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchCarouselAdWithAu(
    cliUbid: String,
    pageType: String,
    adUnit: String,
    targetingParams: List<TargetingParams>?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // Carousel still requests a single ad; only the multi-ad variant below asks for more.
      FetchDisplayAds(adUnit, this, cliUbid, pageType, 1, targetingParams, errorCallback, DisplayAdFormat.Carousel).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchMultiAdCarouselWithAu(
    cliUbid: String,
    pageType: String,
    adUnit: String,
    count: Int,
    targetingParams: List<TargetingParams>?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // The caller's count is forwarded unchecked, so zero or a negative value reaches
      // FetchDisplayAds as given.
      FetchDisplayAds(adUnit, this, cliUbid, pageType, count, targetingParams, errorCallback, DisplayAdFormat.MultiAdCarousel).fetch()
    }.orEmptyAdMap()

  override fun parseDisplayAdResponse(
    adData: String,
    cliUbid: String,
    adFormat: DisplayAdFormat,
  ): Map<String, Any> {
    // isBlank also rejects whitespace-only text, for example "   ", so it returns an empty map
    // without starting the parser.
    if (adData.isBlank()) return emptyMap()

    return try {
      // The cast is unchecked. DisplayAdParser catches its own JSON errors, so only exceptions
      // that escape it reach this catch, and the cause is kept.
      DisplayAdParser(adData, cliUbid, adFormat).invoke() as Map<String, Any>
    } catch (e: Exception) {
      throw ServiceException("ERROR_PARSING_AD_DATA", "Error parsing ad data", e)
    }
  }

  override suspend fun fetchPdaAdWithAu(
    cliUbid: String,
    pageType: String,
    adUnit: String,
    targetingParams: List<TargetingParams>?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // PDA likewise requests one ad and differs from the banner fetch only in its format.
      FetchDisplayAds(adUnit, this, cliUbid, pageType, 1, targetingParams, errorCallback, DisplayAdFormat.PDA).fetch()
    }.orEmptyAdMap()

  /**
   * The PLA fetchers send their first String slot (pageId, productId, ...) as cli_ubid and their
   * keyword/sortKey slot as page_name, so cliUbid and pageName go into those slots.
   */
  override suspend fun fetchNativePlaAds(
    cliUbid: String,
    placement: AdPlacement,
    count: Int,
    pageName: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // This is the only PLA fetch that takes a placement. The page-specific methods below choose
      // a fetcher class instead.
      FetchPlaAds(
        repository = this,
        pageId = cliUbid,
        placement = placement,
        count = count,
        keyword = pageName,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaProductPageAds(
    cliUbid: String,
    count: Int,
    productIds: List<String>,
    pageName: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // cliUbid fills the single productId slot, while the productIds list carries the products
      // themselves.
      FetchPlaProductPageAds(
        repository = this,
        productId = cliUbid,
        count = count,
        productIds = productIds,
        sortKey = pageName,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaCategoryPageAds(
    cliUbid: String,
    count: Int,
    productIds: List<String>,
    pageName: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // The category fetch puts cliUbid into categoryId and pageName into sortKey.
      FetchPlaCategoryPageAds(
        repository = this,
        categoryId = cliUbid,
        count = count,
        productIds = productIds,
        sortKey = pageName,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaSearchPageAds(
    cliUbid: String,
    count: Int,
    keyword: String,
    pageName: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // Unlike fetchNativePlaAds and the home-page fetch, this one has a real keyword, so pageName
      // goes to sortKey instead of keyword.
      FetchPlaSearchPageAds(
        repository = this,
        pageId = cliUbid,
        count = count,
        keyword = keyword,
        sortKey = pageName,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaHomePageAds(
    cliUbid: String,
    count: Int,
    pageName: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // The home-page fetch mirrors fetchNativePlaAds without a placement: pageName fills the
      // keyword slot.
      FetchPlaHomePageAds(
        repository = this,
        pageId = cliUbid,
        count = count,
        keyword = pageName,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaTpaPageAds(
    cliUbid: String,
    count: Int,
    tpaIds: List<Any>,
    pageName: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // tpaIds is a List<Any> and is forwarded as given, with no conversion here.
      FetchTpaPageAds(
        repository = this,
        pageId = cliUbid,
        count = count,
        tpaIds = tpaIds,
        sortKey = pageName,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaPurchasePageAds(
    cliUbid: String,
    count: Int,
    productIds: List<String>,
    pageName: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      // The purchase fetch puts cliUbid into the purchaseId slot.
      FetchPlaPurchasePageAds(
        repository = this,
        purchaseId = cliUbid,
        count = count,
        productIds = productIds,
        sortKey = pageName,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()


  /**
   * Parse native ad response specifically
   */
  override fun parseNativeAdResponse(
    adData: String,
    cliUbid: String,
    adFormat: NativeAdFormat,
  ): Map<String, Any> {
    // Only an empty string stops here. Whitespace-only text goes on to NativeAdParser, whose JSON
    // error is caught inside it, so the result is still an empty map.
    if (adData.isEmpty()) return emptyMap()

    return try {
      // The cast is unchecked; the parser returns a map on both of its format branches.
      NativeAdParser(adData, cliUbid, adFormat).invoke() as Map<String, Any>
    } catch (e: Exception) {
      throw ServiceException("ERROR_PARSING_AD_DATA", "Error parsing ad data", e)
    }
  }

  /**
   * The interface promises a map: a null fetch result (error already reported, or no data)
   * becomes an empty one.
   */
  @Suppress("UNCHECKED_CAST")
  private fun Any?.orEmptyAdMap(): Map<String, Any> = this as? Map<String, Any> ?: emptyMap()
}
