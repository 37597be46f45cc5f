/*
 * Flattens ad request parameters and their content into string-keyed maps for a consumer that
 * reads these keys. toRequestParams first builds the shared keys, then adds keys for the concrete
 * ad subtype, then drops top-level null entries. toElementMap shapes single media content for it.
 */
package app.view

import ads.AdContent
import ads.AdRequestParams

/**
 * Copies every field as it is, nulls included; the null filter in toRequestParams does not reach
 * inside this nested map.
 */
fun toElementMap(element: AdContent): Map<String, Any?> = mapOf(
    "value" to element.value,
    "height" to element.height,
    "width" to element.width,
    "type" to element.type,
    "destination_url" to element.destinationUrl,
    "landing_product_list" to element.landingProductList,
    "video_progress_sec" to element.videoProgressSec,
    "close_button_sec" to element.closeButtonSec
)

fun AdRequestParams.toRequestParams(): LinkedHashMap<String, Any?> {
    // Each subtype declares its own clientId, adUnit, rank and uclid, so each is read through a
    // type check. Any other subtype yields null here, and NativeAd contributes only uclid.
    val common = mutableMapOf<String, Any?>(
        "client_id" to when (val p = this) {
            is ads.ImageAd -> p.clientId
            is ads.VideoAd -> p.clientId
            is ads.CarouselAd -> p.clientId
            is ads.MultiAd -> p.clientId
            else -> null
        },
        "au" to when (val p = this) {
            is ads.ImageAd -> p.adUnit
            is ads.VideoAd -> p.adUnit
            is ads.CarouselAd -> p.adUnit
            is ads.MultiAd -> p.adUnit
            else -> null
        },
        "rank" to when (val p = this) {
            is ads.ImageAd -> p.rank
            is ads.VideoAd -> p.rank
            is ads.CarouselAd -> p.rank
            is ads.MultiAd -> p.rank
            else -> null
        },
        "uclid" to when (val p = this) {
            is ads.ImageAd -> p.uclid
            is ads.VideoAd -> p.uclid
            is ads.CarouselAd -> p.uclid
            is ads.MultiAd -> p.uclid
            is ads.NativeAd -> p.uclid
            else -> null
        },
        "crt" to this.placementId,
        "cli_ubid" to this.adUnitId,
        "adMetadata" to this.extras,
        "elementsType" to this.config.name
    )

    // Subtypes not matched here add no content keys.
    when (val p = this) {
        is ads.ImageAd -> common.apply { this["elements"] = toElementMap(p.elements) }

        is ads.VideoAd -> common.apply { this["elements"] = toElementMap(p.elements) }

        is ads.MultiAd -> common.apply { this["elements"] = toElementMap(p.elements) }

        is ads.CarouselAd -> common.apply {
            // One map per carousel item, in item order; only the media's value, size and type and
            // the destination URL are sent.
            this["carousel_cards"] = p.elements.items.map { item ->
                mapOf(
                    "media" to mapOf(
                        "value" to item.media.value,
                        "height" to item.media.height,
                        "width" to item.media.width,
                        "type" to item.media.type
                    ),
                    "destination_url" to item.destinationUrl
                )
            }
        }

        is ads.NativeAd -> common.apply {
            // Native ads send their product fields at top level instead of an elements map, so the
            // null filter below drops each one that is unset.
            this["name"] = p.productName
            this["mrp"] = p.mrp
            this["skuId"] = p.skuId
            this["productUrl"] = p.productUrl
            this["storeId"] = p.storeId
            this["imageUrl"] = p.imageUrl
            this["videoUrl"] = p.videoUrl
            this["salePrice"] = p.salePrice
            this["sellerId"] = p.sellerId
            this["itemGroupId"] = p.itemGroupId
            this["brand"] = p.brand
            this["description"] = p.description
            this["customLabel0"] = p.customLabel0
            this["customLabel1"] = p.customLabel1
            this["customLabel2"] = p.customLabel2
            this["customLabel3"] = p.customLabel3
            this["customLabel4"] = p.customLabel4
            this["categoryL1"] = p.categoryL1
            this["categoryL2"] = p.categoryL2
            this["categoryL3"] = p.categoryL3
        }
    }

    // Removes only top-level null values; both map types keep insertion order, so keys come out in
    // the order written above. For example, an ImageAd with a null rank yields no rank key at all.
    return LinkedHashMap(common.filterValues { it != null })
}
