package ads.nativeview

import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.ads.ProductAdsFilter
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
  val adClient = AdApiClient(config)


  /**
   * Banner, carousel and PDA fetches request a single ad, passing 1 as the count. Only the
   * multi-ad carousel forwards the caller's count.
   */
  override suspend fun fetchBannerAdsWithAu(
    adUnitId: String,
    locale: String,
    label: String,
    storeId: List<String>,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchDisplayAds(label, this, adUnitId, locale, 1, storeId, errorCallback, DisplayAdFormat.Banner),
    )

  override suspend fun fetchCarouselAdWithAu(
    adUnitId: String,
    locale: String,
    label: String,
    storeId: List<String>,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchDisplayAds(label, this, adUnitId, locale, 1, storeId, errorCallback, DisplayAdFormat.Carousel),
    )

  override suspend fun fetchMultiAdCarouselWithAu(
    adUnitId: String,
    locale: String,
    label: String,
    count: Int,
    storeId: List<String>,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchDisplayAds(label, this, adUnitId, locale, count, storeId, errorCallback, DisplayAdFormat.MultiAdCarousel),
    )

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
    storeId: List<String>,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchDisplayAds(label, this, adUnitId, locale, 1, storeId, errorCallback, DisplayAdFormat.PDA),
    )

  override suspend fun fetchNativePlaAds(
    label: String,
    placement: AdPlacement,
    count: Int,
    keyword: String,
    filter: ProductAdsFilter,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchPlaAds(
        adRenderer = this,
        label = label,
        placement = placement,
        count = count,
        keyword = keyword,
        filter = filter,
        errorCallback = errorCallback,
      ),
    )

  override suspend fun fetchNativePlaProductPageAds(
    label: String,
    count: Int,
    productIds: List<String>,
    productId: String,
    filter: ProductAdsFilter,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchPlaProductPageAds(
        adRenderer = this,
        label = label,
        count = count,
        productIds = productIds,
        productId = productId,
        filter = filter,
        errorCallback = errorCallback,
      ),
    )

  override suspend fun fetchNativePlaCategoryPageAds(
    label: String,
    count: Int,
    productIds: List<String>,
    categoryId: String,
    filter: ProductAdsFilter,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchPlaCategoryPageAds(
        adRenderer = this,
        label = label,
        count = count,
        productIds = productIds,
        categoryId = categoryId,
        filter = filter,
        errorCallback = errorCallback,
      ),
    )

  override suspend fun fetchNativePlaSearchPageAds(
    label: String,
    count: Int,
    pageId: String,
    keyword: String,
    filter: ProductAdsFilter,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchPlaSearchPageAds(
        adRenderer = this,
        label = label,
        count = count,
        pageId = pageId,
        keyword = keyword,
        filter = filter,
        errorCallback = errorCallback,
      ),
    )

  override suspend fun fetchNativePlaHomePageAds(
    label: String,
    count: Int,
    pageId: String,
    filter: ProductAdsFilter,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchPlaHomePageAds(
        adRenderer = this,
        label = label,
        count = count,
        pageId = pageId,
        filter = filter,
        errorCallback = errorCallback,
      ),
    )

  override suspend fun fetchNativePlaTpaPageAds(
    label: String,
    count: Int,
    tpaIds: List<String>,
    pageId: String,
    filter: ProductAdsFilter,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchTpaPageAds(
        adRenderer = this,
        label = label,
        count = count,
        tpaIds = tpaIds,
        pageId = pageId,
        filter = filter,
        errorCallback = errorCallback,
      ),
    )

  override suspend fun fetchNativePlaPurchasePageAds(
    label: String,
    count: Int,
    productIds: List<String>,
    purchaseId: String,
    filter: ProductAdsFilter,
    errorCallback: ErrorCallback,
  ): Any? =
    SafeInvoker.instance.invokeSafely(
      errorCallback,
      FetchPlaPurchasePageAds(
        adRenderer = this,
        label = label,
        count = count,
        productIds = productIds,
        purchaseId = purchaseId,
        filter = filter,
        errorCallback = errorCallback,
      ),
    )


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
}
