/*
 * Turns a JSON response holding a "products" array into NativeAd objects and returns them under an
 * "ad" key. Each product object is mapped field by field into a NativeAd carrying the caller's
 * cliUbid. The list is stored under "native_ads", and the NativeAdFormat decides whether the
 * caller gets its first ad or the whole list. A missing array, no products, or unparseable JSON
 * gives an empty map.
 */
package ads.nativeview

import ads.NativeAd
import com.ai.osmos.models.enums.NativeAdFormat
import app.ad.parsing.AdResponseParser
import org.json.JSONObject

class NativeAdParser(private val adData: String, private val cliUbid: String, private val adFormat: NativeAdFormat) :
  () -> Any {
  override fun invoke(): Any {
    // Only the "native_ads" key is ever written, so the first value below is always this list when
    // it exists.
    val parsedAdsMap = mutableMapOf<String, MutableList<NativeAd>>()

    try {
      val responseObj = JSONObject(adData)
      val productsArray = responseObj.optJSONArray("products")
      productsArray?.let { adsArray ->
        val adList = mutableListOf<NativeAd>()

        // The loop reads only the length and the elements of "products"; other top-level fields
        // are ignored.
        for (i in 0 until adsArray.length()) {
          // An entry that is not an object is skipped, so it cannot take the other products with it.
          val productObj = adsArray.optJSONObject(i) ?: continue
          // Defaults apply when fields are absent: client_id becomes 0 and mrp becomes 0.0.
          // salePrice becomes null, because optDouble returns NaN for a missing or non-numeric
          // value and takeIf drops it. The optString fields fall back to null.
          val nativeAd =
            NativeAd(
              clientId = productObj.optLong("client_id", 0),
              skuId = AdResponseParser.getStringOrDefault(productObj, "skuId"),
              productName = AdResponseParser.getStringOrDefault(productObj, "name"),
              mrp = productObj.optDouble("mrp", 0.0).toFloat(),
              productUrl = AdResponseParser.getStringOrDefault(productObj, "productUrl"),
              storeId = productObj.optString("store_id", null),
              imageUrl = productObj.optString("imageUrl", null),
              videoUrl = productObj.optString("videoUrl", null),
              salePrice = productObj.optDouble("salePrice").takeIf { !it.isNaN() }?.toFloat(),
              sellerId = productObj.optString("sellerId", null),
              itemGroupId = productObj.optString("itemGroupId", null),
              brand = productObj.optString("brand", null),
              description = productObj.optString("description", null),
              customLabel0 = productObj.optString("customLabel0", null),
              customLabel1 = productObj.optString("customLabel1", null),
              customLabel2 = productObj.optString("customLabel2", null),
              customLabel3 = productObj.optString("customLabel3", null),
              customLabel4 = productObj.optString("customLabel4", null),
              uclid = productObj.optString("uclid", null),
              categoryL1 = productObj.optString("categoryL1", null),
              categoryL2 = productObj.optString("categoryL2", null),
              categoryL3 = productObj.optString("categoryL3", null),
              cliUbid = cliUbid,
              crt = AdResponseParser.getStringOrDefault(productObj, "crt"),
            )
          // Products are kept in array order, which sets which one counts as first below.
          adList.add(nativeAd)
        }

        // The list is stored even when it is empty, for example with "products": [], and the
        // format branches then return an empty map.
        parsedAdsMap["native_ads"] = adList
      }
    } catch (e: Exception) {
    }

    // Any exception while parsing (malformed JSON) is swallowed, and the ads already in the map are
    // kept.
    return when (adFormat) {
      // A single native ad takes the first parsed product; any remaining products are dropped.
      NativeAdFormat.NativeAd -> {
        val firstAd = parsedAdsMap.values.firstOrNull()?.firstOrNull()
        if (firstAd != null) {
          mapOf(
            "ad" to firstAd,
          )
        } else {
          emptyMap()
        }
      }

      // The carousel gets every parsed product. For example, three valid entries and one
      // non-object entry give a list of 3.
      NativeAdFormat.NativeCarouselAd -> {
        val allAds = parsedAdsMap.values.flatten()
        if (allAds.isNotEmpty()) {
          mapOf(
            "ad" to allAds,
          )
        } else {
          emptyMap()
        }
      }
    }
  }
}
