/*
 * Turns ad-server JSON objects into the ad model types. Each public parser reads the nested
 * "elements" object for content, then reads the shared top-level fields client_id, au, rank, the
 * two tracking URLs, uclid and crt, and attaches the caller's cliUbid. Image, multi and reward
 * video ads build an AdContent and fill its landing products through parseLandingProducts.
 * Carousel and product list ads build MediaElement cards from "carousel_cards". The object holds
 * no state, so the parsers can be called in any order. A missing top-level field becomes 0 or an
 * empty string rather than an error, so the result cannot show whether it was absent.
 */
package app.ad.parsing

import ads.AdContent
import ads.CarouselAd
import ads.CarouselAdElement
import ads.CarouselAdElementsWrapper
import ads.ImageAd
import ads.LandingProductList
import ads.MediaElement
import ads.MultiAd
import ads.PdaAd
import ads.PdaAdElement
import ads.ProductItem
import ads.VideoAd
import org.json.JSONObject

object AdResponseParser {

    /**
     * The has() check means a missing key returns the caller's default, not optString's built-in
     * fallback. Internal because NativeAdParser reads product fields through it.
     */
    internal fun getStringOrDefault(obj: JSONObject, key: String, default: String = ""): String {
        return if (obj.has(key)) obj.optString(key, default) else default
    }

    /**
     * Coerces through optInt, so "320" as a string gives 320, while a non-numeric value such as
     * "abc" falls back to the default, for example 0 for a width.
     */
    private fun getIntOrDefault(obj: JSONObject, key: String, default: Int = 0): Int {
        return if (obj.has(key)) obj.optInt(key, default) else default
    }

    /**
     * Reads the "landing_product_list" array from the object it is given, which the ad parsers
     * pass as their "elements" object. It returns an empty list when the key is absent.
     */
    fun parseLandingProducts(json: JSONObject): ArrayList<LandingProductList> {

        val alProducts = arrayListOf<LandingProductList>()

        // A key that is present but does not hold an array makes getJSONArray throw JSONException,
        // and the exception leaves this method.
        if(json.has("landing_product_list")) {

            val productList = json.getJSONArray("landing_product_list")

            val arrayCount = productList.length()


            // getJSONObject(i) throws on any entry that is not an object, which aborts the whole
            // list rather than skipping that entry as parseCarouselAd does.
            for (i in 0 until arrayCount) {
                val jProduct = productList.getJSONObject(i) as JSONObject

                // The literal string "NULL" in optional fields stands for a missing value
                val skuId: String = jProduct.optString("skuId")
                // Only the exact uppercase text "NULL" becomes null. A missing key gives an empty
                // string through optString's fallback, and lowercase "null" text is kept as it is.
                // For example, {"uclid":"NULL"} gives null and {} gives "".
                val uclid: String? =
                    if (jProduct.optString("uclid") == "NULL") null else jProduct.optString("uclid")
                val store_id: String? =
                    if (jProduct.optString("store_id") == "NULL") null else jProduct.optString("store_id")
                val sellerId: String? =
                    if (jProduct.optString("sellerId") == "NULL") null else jProduct.optString("sellerId")
                val itemGroupId: String? =
                    if (jProduct.optString("itemGroupId") == "NULL") null else jProduct.optString("itemGroupId")
                // Required fields such as skuId, name and productUrl get no "NULL" check, so the
                // text "NULL" passes through here unchanged.
                val name: String = jProduct.optString("name")
                val brand: String? =
                    if (jProduct.optString("brand") == "NULL") null else jProduct.optString("brand")
                val description: String? =
                    if (jProduct.optString("description") == "NULL") null else jProduct.optString(
                        "description"
                    )
                val customLabel0: String? =
                    if (jProduct.optString("customLabel0") == "NULL") null else jProduct.optString(
                        "customLabel0"
                    )
                val customLabel1: String? =
                    if (jProduct.optString("customLabel1") == "NULL") null else jProduct.optString(
                        "customLabel1"
                    )
                val customLabel2: String? =
                    if (jProduct.optString("customLabel2") == "NULL") null else jProduct.optString(
                        "customLabel2"
                    )
                val customLabel3: String? =
                    if (jProduct.optString("customLabel3") == "NULL") null else jProduct.optString(
                        "customLabel3"
                    )
                val customLabel4: String? =
                    if (jProduct.optString("customLabel4") == "NULL") null else jProduct.optString(
                        "customLabel4"
                    )
                // When mrp or salePrice is missing or not numeric, optDouble returns NaN, and that
                // NaN is carried into the Float with no error.
                val mrp: Float = jProduct.optDouble("mrp").toFloat()
                val salePrice: Float = jProduct.optDouble("salePrice").toFloat()
                val imageUrl: String? =
                    if (jProduct.optString("imageUrl") == "NULL") null else jProduct.optString("imageUrl")
                val videoUrl: String? =
                    if (jProduct.optString("videoUrl") == "NULL") null else jProduct.optString("videoUrl")
                val productUrl: String = jProduct.optString("productUrl")
                val categoryL1: String? =
                    if (jProduct.optString("categoryL1") == "NULL") null else jProduct.optString("categoryL1")
                val categoryL2: String? =
                    if (jProduct.optString("categoryL2") == "NULL") null else jProduct.optString("categoryL2")
                val categoryL3: String? =
                    if (jProduct.optString("categoryL3") == "NULL") null else jProduct.optString("categoryL3")

                // The arguments are positional, so this order must stay the same as the
                // LandingProductList constructor parameters. A swapped pair of String? fields
                // would still compile.
                val landingProduct = LandingProductList(skuId,
                    uclid,
                    store_id,
                    sellerId,
                    itemGroupId,
                    name,
                    brand,
                    description,
                    customLabel0,
                    customLabel1,
                    customLabel2,
                    customLabel3,
                    customLabel4,
                    mrp,
                    salePrice,
                    imageUrl,
                    videoUrl,
                    productUrl,
                    categoryL1,
                    categoryL2,
                    categoryL3)

                alProducts.add(landingProduct)
            }
        }
        return alProducts
    }

    fun parseCarouselAd(json: JSONObject, cliUbid: String): CarouselAd? {
        // A missing or non-object "elements" or "carousel_cards" returns null rather than
        // throwing, which lets the caller drop the ad.
        val elementsObject = json.optJSONObject("elements") ?: return null

        val carouselCardsArray = elementsObject.optJSONArray("carousel_cards") ?: return null

        val arrayList = ArrayList<CarouselAdElement>()

        for (i in 0 until carouselCardsArray.length()) {
            // An entry that is not an object, or a card without a "media" object, is skipped. For
            // example, three cards where one has no media give two elements.
            val carouselCard = carouselCardsArray.optJSONObject(i) ?: continue
            val carouselAdEle = carouselCard.optJSONObject("media") ?: continue

            val value = carouselAdEle.optString("value")
            // A missing height or width becomes 0 and a missing value or type becomes "". Callers
            // cannot tell these apart from real zero or empty values.
            val height = carouselAdEle.optInt("height")
            val width = carouselAdEle.optInt("width")
            val type = carouselAdEle.optString("type")

            val mediaElement = MediaElement(value, height, width, type)
            val destinationUrl = carouselCard.optString("destination_url")
            arrayList.add(CarouselAdElement(mediaElement, destinationUrl))
        }

        // An empty "carousel_cards" array still produces a CarouselAd, wrapping an empty list.
        val elements = CarouselAdElementsWrapper(arrayList)

        return CarouselAd(
            clientId = json.optLong("client_id"),
            adUnit = json.optString("au"),
            rank = json.optInt("rank"),
            clickTrackingUrl = json.optString("click_tracking_url"),
            impressionTrackingUrl = json.optString("impression_tracking_url"),
            uclid = json.optString("uclid"),
            crt = json.optString("crt"),
            elements = elements,
            cliUbid = cliUbid
        )
    }

    fun parseImageAd(json: JSONObject, cliUbid: String): ImageAd? {
        val elementsObject = json.optJSONObject("elements") ?: return null

        // Landing products are read from "elements", not from the top level, and an ad without
        // them gets an empty list.
        val landingProducts = parseLandingProducts(elementsObject)

        // destinationUrl is null when the key is absent, while type and value become "". The
        // close_button_sec branch uses getInt, so a present but non-numeric value throws
        // JSONException to the caller instead of giving null.
        val elements = AdContent(
            type = getStringOrDefault(elementsObject, "type"),
            destinationUrl = elementsObject.optString("destination_url", null),
            value = getStringOrDefault(elementsObject, "value"),
            height = getIntOrDefault(elementsObject, "height"),
            width = getIntOrDefault(elementsObject, "width"),
            landingProductList = landingProducts,
            closeButtonSec = if (elementsObject.has("close_button_sec")) elementsObject.getInt("close_button_sec") else null
        )

        return ImageAd(
            clientId = json.optLong("client_id"),
            adUnit = json.optString("au"),
            rank = json.optInt("rank"),
            clickTrackingUrl = json.optString("click_tracking_url"),
            impressionTrackingUrl = json.optString("impression_tracking_url"),
            uclid = json.optString("uclid"),
            crt = json.optString("crt"),
            elements = elements,
            cliUbid = cliUbid
        )
    }

    /**
     * Builds the same AdContent as parseImageAd and also reads video_progress_sec. That field is
     * null when absent, and getInt throws when it is present but not numeric.
     */
    fun parseMultiAd(json: JSONObject, cliUbid: String): MultiAd? {
        val elementsObject = json.optJSONObject("elements") ?: return null

        val landingProducts = parseLandingProducts(elementsObject)

        val elements = AdContent(
            type = getStringOrDefault(elementsObject, "type"),
            destinationUrl = elementsObject.optString("destination_url", null),
            value = getStringOrDefault(elementsObject, "value"),
            height = getIntOrDefault(elementsObject, "height"),
            width = getIntOrDefault(elementsObject, "width"),
            landingProductList = landingProducts,
            videoProgressSec = if (elementsObject.has("video_progress_sec")) elementsObject.getInt("video_progress_sec") else null,
            closeButtonSec = if (elementsObject.has("close_button_sec")) elementsObject.getInt("close_button_sec") else null
        )

        return MultiAd(
            clientId = json.optLong("client_id"),
            adUnit = json.optString("au"),
            rank = json.optInt("rank"),
            clickTrackingUrl = json.optString("click_tracking_url"),
            impressionTrackingUrl = json.optString("impression_tracking_url"),
            uclid = json.optString("uclid"),
            crt = json.optString("crt"),
            elements = elements,
            cliUbid = cliUbid
        )
    }

    /**
     * Unlike the other parsers, this returns a non-null PdaAd and throws JSONException when
     * "elements" or "product_list" is missing, because it uses getJSONObject and getJSONArray.
     */
    fun parseProductListAd(json: JSONObject, cliUbid: String): PdaAd {

        val objElements = json.getJSONObject("elements")

        val jsonArrayProductList = objElements.getJSONArray("product_list")

        val alProductList = arrayListOf<ProductItem>()

        for (i in 0 until jsonArrayProductList.length()) {
            // Any product entry that is not an object throws and aborts the whole ad.
            val objProductItem = jsonArrayProductList.getJSONObject(i)

            val skuId = objProductItem.optString("skuId")

            val productName = objProductItem.optString("name")

            val mrp = objProductItem.optDouble("mrp").toFloat()

            val storeId = objProductItem.optString("store_id")

            val productUrl = objProductItem.optString("productUrl")

            // The optional fields pass null as the fallback, so an absent key gives null instead
            // of the empty string that the required fields get.
            val imageUrl: String? = objProductItem.optString("imageUrl", null)

            val videoUrl: String? = objProductItem.optString("videoUrl", null)

            // An absent salePrice gives null, while a present but non-numeric value gives NaN
            // through optDouble.
            val salePrice: Float? =
                if (objProductItem.has("salePrice")) objProductItem.optDouble("salePrice")
                    .toFloat() else null

            val sellerId: String? = objProductItem.optString("sellerId", null)

            val itemGroupId: String? = objProductItem.optString("itemGroupId", null)

            val brand: String? = objProductItem.optString("brand", null)

            val description: String? = objProductItem.optString("description", null)

            val customLabel0: String? = objProductItem.optString("customLabel0", null)

            val customLabel1: String? = objProductItem.optString("customLabel1", null)

            val customLabel2: String? = objProductItem.optString("customLabel2", null)

            val customLabel3: String? = objProductItem.optString("customLabel3", null)

            val customLabel4: String? = objProductItem.optString("customLabel4", null)

            val categoryL1: String? = objProductItem.optString("categoryL1", null)

            val categoryL2: String? = objProductItem.optString("categoryL2", null)

            val categoryL3: String? = objProductItem.optString("categoryL3", null)

            // A missing sellerClientId becomes 0.
            val sellerClientId = objProductItem.optLong("sellerClientId")

            // This uclid and the rank below are read from each product, separately from the
            // ad-level uclid and rank read from the top-level object later.
            val uclid = objProductItem.optString("uclid")

            val rank = objProductItem.optInt("rank")

            // The same cliUbid is copied into every product item.
            val productItem = ProductItem(
                skuId = skuId,
                productName = productName,
                mrp = mrp,
                storeId = storeId,
                productUrl = productUrl,
                imageUrl = imageUrl,
                videoUrl = videoUrl,
                salePrice = salePrice,
                sellerId = sellerId,
                itemGroupId = itemGroupId,
                brand = brand,
                description = description,
                customLabel0 = customLabel0,
                customLabel1 = customLabel1,
                customLabel2 = customLabel2,
                customLabel3 = customLabel3,
                customLabel4 = customLabel4,
                categoryL1 = categoryL1,
                categoryL2 = categoryL2,
                categoryL3 = categoryL3,
                sellerClientId = sellerClientId,
                uclid = uclid,
                rank = rank,
                cliUbid = cliUbid
            )

            alProductList.add(productItem)
        }

        val alCarousel = arrayListOf<CarouselAdElement>()

        // Carousel cards are optional here, but inside the loop getJSONObject("media") throws for
        // a card without media, where parseCarouselAd would skip it.
        if (objElements.has("carousel_cards")) {
            val jsonArrayCarouselCards = objElements.getJSONArray("carousel_cards")

            for (i in 0 until jsonArrayCarouselCards.length()) {
                val objCarouselCard = jsonArrayCarouselCards.getJSONObject(i)

                val carouselMedia = objCarouselCard.getJSONObject("media")

                val mediaValue = carouselMedia.optString("value")

                val mediaHeight = carouselMedia.optInt("height")

                val mediaWidth = carouselMedia.optInt("width")

                val mediaType = carouselMedia.optString("type")

                val media = MediaElement(mediaValue, mediaHeight, mediaWidth, mediaType)

                val destinationUrl = objCarouselCard.optString("destination_url")

                val carouselAdElement = CarouselAdElement(media, destinationUrl)
                alCarousel.add(carouselAdElement)
            }
        }

        // type falls back to "" but value falls back to null, so a PdaAdElement can carry a null
        // value.
        val type = objElements.optString("type", "")

        val value = objElements.optString("value", null)

        // width and height go through getIntOrDefault, so when they are absent or non-numeric they
        // become 0.
        val elements = PdaAdElement(
            type = type,
            value = value,
            carouselCards = alCarousel,
            width = getIntOrDefault(objElements, "width"),
            height = getIntOrDefault(objElements, "height"),
            productList = alProductList
        )

        // These top-level fields fall back the same way as in the other parsers: 0 for the numbers
        // and "" for the strings.
        val clientId = json.optLong("client_id")

        val au = json.optString("au")

        val rank = json.optInt("rank")

        val clickTrackingUrl = json.optString("click_tracking_url")

        val impressionTrackingUrl = json.optString("impression_tracking_url")

        val uclid = json.optString("uclid")

        val crt = json.optString("crt")

        return PdaAd(
            clientId = clientId,
            adUnit = au,
            rank = rank,
            clickTrackingUrl = clickTrackingUrl,
            impressionTrackingUrl = impressionTrackingUrl,
            uclid = uclid,
            elements = elements,
            crt = crt,
            cliUbid = cliUbid
        )
    }

    /**
     * Reads the same fields as parseMultiAd, video_progress_sec included, but returns a VideoAd.
     * It returns null when "elements" is missing.
     */
    fun parseRewardVideoAd(json: JSONObject, cliUbid: String): VideoAd? {
        val elementsObject = json.optJSONObject("elements") ?: return null

        val landingProducts = parseLandingProducts(elementsObject)

        // This is the same construction as in parseMultiAd, so the same getInt failure applies to
        // close_button_sec and video_progress_sec.
        val elements = AdContent(
            type = getStringOrDefault(elementsObject, "type"),
            destinationUrl = elementsObject.optString("destination_url", null),
            value = getStringOrDefault(elementsObject, "value"),
            height = getIntOrDefault(elementsObject, "height"),
            width = getIntOrDefault(elementsObject, "width"),
            landingProductList = landingProducts,
            videoProgressSec = if (elementsObject.has("video_progress_sec")) elementsObject.getInt("video_progress_sec") else null,
            closeButtonSec = if (elementsObject.has("close_button_sec")) elementsObject.getInt("close_button_sec") else null
        )

        // Only the wrapper type differs from parseMultiAd. The top-level fields and cliUbid are
        // filled in the same way.
        return VideoAd(
            clientId = json.optLong("client_id"),
            adUnit = json.optString("au"),
            rank = json.optInt("rank"),
            clickTrackingUrl = json.optString("click_tracking_url"),
            impressionTrackingUrl = json.optString("impression_tracking_url"),
            uclid = json.optString("uclid"),
            crt = json.optString("crt"),
            elements = elements,
            cliUbid = cliUbid
        )
    }
}
