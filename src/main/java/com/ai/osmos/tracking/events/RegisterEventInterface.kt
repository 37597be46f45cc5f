package com.ai.osmos.tracking.events

import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Interface for registering different types of events to the tracking system.
 * Each call returns the event server's reply map, or null when the send failed; the error then
 * goes to the errorCallback, if one is given.
 */
interface RegisterEventInterface {

    /**
     * Register an ad click event
     */
    suspend fun registerAdClickEvent(
        cliUbid: String,
        uclid: String,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    /**
     * Register a product view event
     */
    suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        price: Float? = null,
        merchantId: String? = null,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    /**
     * Register an add to cart event
     */
    suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        price: Float? = null,
        merchantId: String? = null,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    /**
     * Register a purchase event
     */
    suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Int,
        orderId: String,
        products: List<Any>,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    /**
     * Register an ad impression event
     */
    suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int? = null,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    /**
     * Register a video progress event
     */
    suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        videoDurationSec: Float,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    /**
     * Register a video action event
     */
    suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        actionType: VideoActionType,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?
}
