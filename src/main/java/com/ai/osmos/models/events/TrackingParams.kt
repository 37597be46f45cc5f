package com.ai.osmos.models.events

/**
 * Extra query parameters of a tracking event, under their wire names (snake_case), as built by
 * [EventTracker][app.upload.EventTracker] and handed in by the host app to `registerEvent()` calls.
 */
class TrackingParams private constructor(private val params: Map<String, Any?>) {

    /** The parameters as sent, in the order they were set. */
    fun toMap(): Map<String, Any?> = params

    /** A copy with [other] laid over these parameters: a key in [other] replaces the one here. */
    fun merge(other: Map<String, Any?>): TrackingParams = TrackingParams(params + other)

    /**
     * Fluent builder; a nullable setter given null leaves its key unset rather than sending "null".
     */
    class Builder {
        // A LinkedHashMap keeps keys in insertion order. Setting a key again replaces the value
        // but keeps its first position.
        private val params = LinkedHashMap<String, Any?>()

        fun uclid(uclid: String) = add("uclid", uclid)
        fun skuId(skuId: String) = add("sku_id", skuId)
        fun productPrices(productPrices: String?) = apply { productPrices?.let { add("product_prices", it) } }
        fun sellerId(sellerId: String?) = apply { sellerId?.let { add("seller_id", it) } }
        fun productQuantities(productQuantities: String) = add("product_quantities", productQuantities)
        // Only null is skipped; position 0 is sent.
        fun position(position: Int?) = apply { position?.let { add("position", it) } }
        fun videoViewSec(videoViewSec: Float) = add("video_view_sec", videoViewSec)
        fun videoDurationSec(videoDurationSec: Float) = add("video_duration_sec", videoDurationSec)

        /** Any other key, e.g. the host's own parameters. */
        fun add(key: String, value: Any) = apply { params[key] = value }

        // Copies the map, so later setter calls on this builder never change a TrackingParams
        // already built.
        fun build(): TrackingParams = TrackingParams(LinkedHashMap(params))
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
