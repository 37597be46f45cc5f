package com.ai.osmos.core

/**
 * The SDK's configuration, built once by [OsmosSDK.Builder] and handed to every manager.
 * Base URLs are full ("https://host"); the read-only aliases below are the names other parts read them under.
 */
data class AdConfig(
    val clientId: String,
    val debug: Boolean,
    val adServerBaseUrl: String,
    val productAdsServerBaseUrl: String,
    val eventTrackingServerBaseUrl: String
) {
    /** Display ads server (`/v2/bsda`). */
    val bsdaBaseUrl: String get() = adServerBaseUrl

    /** Product ads server (`/sda`). */
    val sdaBaseUrl: String get() = productAdsServerBaseUrl

    /** Event server, under the names the trackers read it by. */
    val eventTrackingHost: String get() = eventTrackingServerBaseUrl
    /**
     * baseUrl is the event-tracking URL, not adServerBaseUrl. The two are separate fields and may
     * differ.
     */
    val baseUrl: String get() = eventTrackingServerBaseUrl
}
