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

/**
 * Delegates each fetch to a request object run through SafeInvoker, which reports failures to
 * errorCallback. Response parsing is forwarded to the parser classes.
 */
internal class AdRendererImpl(
  config: AdConfig,
) : AdRendererInterface {
  val adFetcher = AdApiClient(config)


  /**
   * Banner, carousel and PDA fetches request a single ad, passing 1 as the count. Only the
   * multi-ad carousel forwards the caller's count. The parameters keep their own names: by position
   * they are the interface's (cliUbid, pageType, adUnit, targetingParams), which is the order
   * FetchDisplayAds takes them in. A failed fetch (reported to errorCallback) gives an empty map.
   */
  override suspend fun fetchBannerAdsWithAu(
    adUnitId: String,
    locale: String,
    label: String,
    storeId: List<TargetingParams>?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchDisplayAds(label, this, adUnitId, locale, 1, storeId, errorCallback, DisplayAdFormat.Banner).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchCarouselAdWithAu(
    adUnitId: String,
    locale: String,
    label: String,
    storeId: List<TargetingParams>?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchDisplayAds(label, this, adUnitId, locale, 1, storeId, errorCallback, DisplayAdFormat.Carousel).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchMultiAdCarouselWithAu(
    adUnitId: String,
    locale: String,
    label: String,
    count: Int,
    storeId: List<TargetingParams>?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchDisplayAds(label, this, adUnitId, locale, count, storeId, errorCallback, DisplayAdFormat.MultiAdCarousel).fetch()
    }.orEmptyAdMap()

  override fun parseDisplayAdResponse(
    adData: String,
    cliUbid: String,
    adFormat: DisplayAdFormat,
  ): Map<String, Any> {
    // Blank input returns an empty map before any JSON parsing. The native parser checks isEmpty
    // instead, so whitespace-only input goes on to the parser there.
    if (adData.isBlank()) return emptyMap()

    return try {
      // The parser's result is cast unchecked to Map<String, Any>. An exception thrown here is
      // rethrown as ServiceException with the code ERROR_PARSING_AD_DATA.
      DisplayAdParser(adData, cliUbid, adFormat).invoke() as Map<String, Any>
    } catch (e: Exception) {
      throw ServiceException("ERROR_PARSING_AD_DATA", "Error parsing ad data", e)
    }
  }

  override suspend fun fetchPdaAdWithAu(
    adUnitId: String,
    locale: String,
    label: String,
    storeId: List<TargetingParams>?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchDisplayAds(label, this, adUnitId, locale, 1, storeId, errorCallback, DisplayAdFormat.PDA).fetch()
    }.orEmptyAdMap()

  /**
   * The PLA fetchers send their first String slot (pageId, productId, ...) as cli_ubid and their
   * keyword/sortKey slot as page_name; label is the interface's cliUbid and the id-named
   * parameter its pageName, so each goes into that slot.
   */
  override suspend fun fetchNativePlaAds(
    label: String,
    placement: AdPlacement,
    count: Int,
    keyword: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchPlaAds(
        repository = this,
        pageId = label,
        placement = placement,
        count = count,
        keyword = keyword,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaProductPageAds(
    label: String,
    count: Int,
    productIds: List<String>,
    productId: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchPlaProductPageAds(
        repository = this,
        productId = label,
        count = count,
        productIds = productIds,
        sortKey = productId,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaCategoryPageAds(
    label: String,
    count: Int,
    productIds: List<String>,
    categoryId: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchPlaCategoryPageAds(
        repository = this,
        categoryId = label,
        count = count,
        productIds = productIds,
        sortKey = categoryId,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaSearchPageAds(
    label: String,
    count: Int,
    pageId: String,
    keyword: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchPlaSearchPageAds(
        repository = this,
        pageId = label,
        count = count,
        keyword = pageId,
        sortKey = keyword,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaHomePageAds(
    label: String,
    count: Int,
    pageId: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchPlaHomePageAds(
        repository = this,
        pageId = label,
        count = count,
        keyword = pageId,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaTpaPageAds(
    label: String,
    count: Int,
    tpaIds: List<Any>,
    pageId: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchTpaPageAds(
        repository = this,
        pageId = label,
        count = count,
        tpaIds = tpaIds,
        sortKey = pageId,
        filter = filter,
        errorCallback = errorCallback,
      ).fetch()
    }.orEmptyAdMap()

  override suspend fun fetchNativePlaPurchasePageAds(
    label: String,
    count: Int,
    productIds: List<String>,
    purchaseId: String?,
    filter: ProductAdsFilter?,
    errorCallback: ErrorCallback?,
  ): Map<String, Any> =
    SafeInvoker.invokeSafely(errorCallback) {
      FetchPlaPurchasePageAds(
        repository = this,
        purchaseId = label,
        count = count,
        productIds = productIds,
        sortKey = purchaseId,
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
    // Only an empty string is short-circuited. Whitespace reaches the parser, which swallows the
    // JSON error and returns an empty map.
    if (adData.isEmpty()) return emptyMap()

    return try {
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
