/*
 * Turns each ad or commerce event into one flat request map and hands it to HTTP-layer lambdas
 * through SafeInvoker. Every register method builds TrackingParams from its own arguments and
 * merges in any caller-supplied trackingParams. All of them except the ad click then go through
 * sendEvent, which adds the client id, cli_ubid, a millisecond timestamp, OS fields and the event
 * name. The companion dispatch logs in debug mode and posts the non-null params along with a given
 * tracker.
 */
package app.upload

import android.util.Log
import app.state.FlagHolder
import app.tag.ApiClient
import ads.errors.SafeInvoker
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.events.PurchaseProduct
import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.events.RegisterEventInterface
import com.ai.osmos.utils.error.ErrorCallback

class EventTracker(internal val config: AdConfig) : RegisterEventInterface {

    /**
     * Each tracker creates its own ApiClient and keeps it for its lifetime; internal visibility
     * lets other code in the module use it.
     */
    internal val session: ApiClient = ApiClient()

    override suspend fun registerAdClickEvent(cliUbid: String, uclid: String, trackingParams: TrackingParams?, errorCallback: ErrorCallback?): Map<String, Any?>? {
        val params = TrackingParams.builder()
            .uclid(uclid)
            .build()

        // When the caller gives trackingParams, their map is merged into the params built above;
        // when they are null, the built params are sent as they are.
        val finalParams = trackingParams?.let { params.merge(it.toMap()) } ?: params

        // Holds the same base fields that sendEvent builds, minus event_name; os_version is a
        // fixed string, not the device's Android version.
        val request = mutableMapOf<String, Any?>(
            "client_id" to config.clientId,
            "cli_ubid" to cliUbid,
            "event_time" to System.currentTimeMillis(),
            "os_name" to "Android",
            "os_version" to "2.2.0"
        ).apply {
            // putAll runs after the base entries, so a tracking key such as client_id or
            // event_time replaces the base value.
            putAll(finalParams.toMap())
        }

        // Clicks go through sendAdClicksLambda, not sendEventsLambda, and asReply casts the
        // untyped result back to the reply map.
        return SafeInvoker.invokeSafely(errorCallback, sendAdClicksLambda(this, request, errorCallback)).asReply()
    }

    override suspend fun registerViewProductEvent(cliUbid: String, skuId: String, price: Float?, merchantId: String?, trackingParams: TrackingParams?, errorCallback: ErrorCallback?): Map<String, Any?>? {
        // The price is sent as its Float text, so 19.5f becomes "19.5"; a null price or merchantId
        // goes to the builder as null, and the quantity is fixed at "1".
        val params = TrackingParams.builder()
            .skuId(skuId)
            .productPrices(price?.toString())
            .sellerId(merchantId)
            .productQuantities("1")
            .build()

        val finalParams = trackingParams?.let { params.merge(it.toMap()) } ?: params
        // Sent as "viewproduct", without the funnel_ prefix that the other event names use.
        return sendEvent(cliUbid, "viewproduct", finalParams, errorCallback)
    }

    override suspend fun registerAdd2CartEvent(cliUbid: String, skuId: String, price: Float?, merchantId: String?, trackingParams: TrackingParams?, errorCallback: ErrorCallback?): Map<String, Any?>? {
        val params = TrackingParams.builder()
            .skuId(skuId)
            .productPrices(price?.toString())
            .sellerId(merchantId)
            .productQuantities("1")
            .build()

        val finalParams = trackingParams?.let { params.merge(it.toMap()) } ?: params
        return sendEvent(cliUbid, "funnel_add2cart", finalParams, errorCallback)
    }

    override suspend fun registerPurchaseEvent(cliUbid: String, sales: Int, orderId: String, products: List<Any>, trackingParams: TrackingParams?, errorCallback: ErrorCallback?): Map<String, Any?>? {
        // Each entry is read as a PurchaseProduct; the fields are `|`-joined in the order given.
        val entries = products.map { it as PurchaseProduct }
        // For products A and B this gives "priceA|priceB", and the quantity and sku strings follow
        // the same order, so index i in each string is product i; an empty list yields empty
        // strings.
        val productPrices = entries.map { it.price }.joinToString("|")
        val productQuantity = entries.map { it.quantity }.joinToString("|")
        val skuId = entries.map { it.skuId }.joinToString("|")
        // Only entries with a seller are joined; with none, no seller_id is set at all.
        val sellerIds = entries.mapNotNull { it.sellerId }
            .takeIf { it.isNotEmpty() }?.joinToString("|")

        // orderId travels under the custom key item_identifier; the also step adds sellerId
        // without breaking the builder chain.
        val params = TrackingParams.builder()
            .productPrices(productPrices)
            .productQuantities(productQuantity)
            .skuId(skuId)
            .add("sales", sales)
            .add("item_identifier", orderId)
            .also { builder -> sellerIds?.let { builder.sellerId(it) } }
            .build()

        val finalParams = trackingParams?.let { params.merge(it.toMap()) } ?: params
        return sendEvent(cliUbid, "funnel_salecomplete", finalParams, errorCallback)
    }

    override suspend fun registerAdImpressionEvent(cliUbid: String, uclid: String, position: Int?, trackingParams: TrackingParams?, errorCallback: ErrorCallback?): Map<String, Any?>? {
        val params = TrackingParams.builder()
            .uclid(uclid)
            .position(position)
            .build()

        val finalParams = trackingParams?.let { params.merge(it.toMap()) } ?: params
        return sendEvent(cliUbid, "funnel_impression", finalParams, errorCallback)
    }

    override suspend fun registerVideoProgressEvent(cliUbid: String, uclid: String, videoViewSec: Float, videoDurationSec: Float, trackingParams: TrackingParams?, errorCallback: ErrorCallback?): Map<String, Any?>? {
        val params = TrackingParams.builder()
            .uclid(uclid)
            .videoViewSec(videoViewSec)
            .videoDurationSec(videoDurationSec)
            .build()

        val finalParams = trackingParams?.let { params.merge(it.toMap()) } ?: params
        return sendEvent(cliUbid, "funnel_video_progress", finalParams, errorCallback)
    }

    override suspend fun registerVideoActionEvent(cliUbid: String, uclid: String, videoViewSec: Float, actionType: VideoActionType, trackingParams: TrackingParams?, errorCallback: ErrorCallback?): Map<String, Any?>? {
        // The enum's actionType value goes under action_type; unlike the progress event, only
        // watched seconds are sent and no duration.
        val params = TrackingParams.builder()
            .uclid(uclid)
            .videoViewSec(videoViewSec)
            .add("action_type", actionType.actionType)
            .build()

        val finalParams = trackingParams?.let { params.merge(it.toMap()) } ?: params
        return sendEvent(cliUbid, "funnel_video_action", finalParams, errorCallback)
    }

    /**
     * This is the shared send path for every register method except registerAdClickEvent, which
     * builds its own request.
     */
    private suspend fun sendEvent(cliUbid: String, eventName: String, params: TrackingParams, errorCallback: ErrorCallback?): Map<String, Any?>? {
        val request : MutableMap<String, Any?> = mutableMapOf<String, Any?>(
            "client_id" to config.clientId,
            "cli_ubid" to cliUbid,
            "event_time" to System.currentTimeMillis(),
            "os_name" to "Android",
            "os_version" to "2.2.0"
        ).apply {
            // ad_click requests carry no event_name
            if(eventName != "ad_click") put("event_name", eventName)

            // Params are put last, so a tracking key named event_name or client_id overrides the
            // value set above.
            putAll(params.toMap())
        }

        return SafeInvoker.invokeSafely(errorCallback, sendEventsLambda(this, request, errorCallback)).asReply()
    }

    /** The HTTP layer replies with a map (status, response, error); null stands for a failed send. */
    @Suppress("UNCHECKED_CAST")
    private fun Any?.asReply(): Map<String, Any?>? = this as Map<String, Any?>?

    companion object {
        /**
         * The url is the full URL to post to (event host plus /events or /aclick);
         * requests go through the given tracker's own ApiClient, with null values left out of the
         * query string.
         */
        suspend fun dispatch(eventTracker: EventTracker, url: String, params: Map<String, Any?>, errorCallback: ErrorCallback?): Any? {
            // Logs only while FlagHolder's debug flag is on; the params line still shows null
            // values, because they are filtered out only below.
            if (FlagHolder.isDebugEnabled) Log.d("OSMOS_SDK", "API_URL $url")
            if (FlagHolder.isDebugEnabled) Log.d("OSMOS_SDK", params.toString())

            return SafeInvoker.invokeSafely(errorCallback){
                // filterValues has removed every null, so the cast to non-null values holds; the
                // function returned by postWithParamsLambda is called at once, inside
                // invokeSafely's block.
                @Suppress("UNCHECKED_CAST")
                postWithParamsLambda(url, params.filterValues { it != null } as Map<String, Any>, eventTracker)()
            }
        }
    }
}
