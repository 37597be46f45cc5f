/*
 * Turns a display-ad JSON response into a map with a single "ad" entry, or an empty map. Each
 * array under "ads" is walked. For each entry, an ad type is picked from its "elements" object,
 * the entry goes to the matching AdResponseParser method, and the results are collected per key in
 * key order. The requested DisplayAdFormat then sets the shape: Banner, Carousel and PDA get one
 * ad, and MultiAdCarousel gets the list of all ads.
 */
package ads.nativeview

import com.ai.osmos.models.enums.DisplayAdFormat
import ads.AdRequestParams
import ads.AdType
import ads.AdTypeParser
import app.ad.parsing.AdResponseParser
import org.json.JSONObject

class DisplayAdParser(private val adData: String, private val cliUbid: String, private val adFormat: DisplayAdFormat) :
  () -> Any {
  override fun invoke(): Any {
    val parsedAdsMap = mutableMapOf<String, List<AdRequestParams>>()

    try {
      val responseObj = JSONObject(adData)
      val adsObj = responseObj.optJSONObject("ads")

      adsObj?.let { ads ->
        ads.keys().forEach { key ->
          val adsArray = ads.getJSONArray(key)
          // This local list shadows the raw adData string for the rest of the loop, and it is what
          // gets stored under the key.
          val adData = mutableListOf<AdRequestParams>()
          for (i in 0 until adsArray.length()) {
            val adObj = adsArray.getJSONObject(i)
            // An entry without an "elements" object is skipped entirely.
            val elementsObj = adObj.optJSONObject("elements")
            if (elementsObj != null) {
              // Later checks overwrite earlier ones, so product_list beats array size, which beats
              // carousel_cards, which beats "type" (default "IMAGE"). For example, an entry with
              // carousel_cards in a two-entry array becomes MULTI_AD, and becomes PDA_AD if it
              // also has product_list.
              var adType = AdTypeParser.parse(elementsObj.optString("type", "IMAGE"))
              if (elementsObj.has("carousel_cards")) {
                adType = AdTypeParser.parse("CAROUSEL")
              }
              // Any key with more than one ad maps every entry to MULTI_AD, parsed as a MultiAd.
              if (adsArray.length() > 1) {
                adType = AdTypeParser.parse("MULTI_AD")
              }
              if (elementsObj.has("product_list")) {
                adType = AdTypeParser.parse("PDA_AD")
              }

              val parsedAd =
                when (adType) {
                  AdType.IMAGE -> AdResponseParser.parseImageAd(adObj, cliUbid)
                  AdType.VIDEO -> AdResponseParser.parseRewardVideoAd(adObj, cliUbid)
                  AdType.REWARD_VIDEO -> AdResponseParser.parseRewardVideoAd(adObj, cliUbid)
                  AdType.CAROUSEL -> AdResponseParser.parseCarouselAd(adObj, cliUbid)
                  AdType.MULTI_AD -> AdResponseParser.parseMultiAd(adObj, cliUbid)
                  AdType.PDA_AD -> AdResponseParser.parseProductListAd(adObj, cliUbid)
                  // PRODUCT_LIST and the other types yield no ad here; the entry is dropped.
                  AdType.PRODUCT_LIST -> null
                  else -> null
                }

              parsedAd?.let {
                adData.add(it)
              }
            }
          }
          // The key is stored even when none of its entries parsed, giving an empty list.
          parsedAdsMap[key] = adData
        }
      }
    } catch (e: Exception) {
      // A malformed response stops parsing; ads collected so far are kept
    }

    return when (adFormat) {
      DisplayAdFormat.Banner,
      DisplayAdFormat.Carousel,
      DisplayAdFormat.PDA -> {
        // mutableMapOf keeps insertion order, so "first" means the first key as iterated from the
        // JSON, then that key's first ad.
        val firstAd = parsedAdsMap.values.firstOrNull()?.firstOrNull()
        if (firstAd != null) {
          mapOf("ad" to firstAd)
        } else {
          emptyMap()
        }
      }

      DisplayAdFormat.MultiAdCarousel -> {
        // flatten keeps key order and then entry order. For example, keys holding 2 and 1 ads give
        // a list of 3.
        val allAds = parsedAdsMap.values.flatten()
        if (allAds.isNotEmpty()) {
          mapOf("ad" to allAds)
        } else {
          emptyMap()
        }
      }
    }
  }
}
