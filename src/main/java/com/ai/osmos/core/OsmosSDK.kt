/*
 * Holds the ad SDK's shared configuration and hands out its services: a process-wide instance kept
 * in the companion object, or standalone instances returned from the builder. The builder collects
 * a client id, host names, a debug flag and an error callback, and turns the hosts into https base
 * URLs inside an AdConfig. The event tracker, ad fetcher and renderer are each created lazily once
 * per instance. View managers are built fresh on every call from the same config.
 * buildGlobalInstance must succeed before globalInstance is used, and shutdown clears the slot so
 * it can be filled again.
 */
package com.ai.osmos.core

import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.ads.views.managers.BannerAdViewManager
import com.ai.osmos.ads.views.managers.CarouselAdViewManager
import com.ai.osmos.ads.views.managers.InterstitialAdViewManager
import com.ai.osmos.ads.views.managers.MultiAdCarouselViewManager
import com.ai.osmos.ads.views.managers.NativeAdCarouselViewManager
import com.ai.osmos.ads.views.managers.NativeAdViewManager
import com.ai.osmos.ads.views.managers.PDAAdViewManager
import com.ai.osmos.ads.views.managers.PIPAdViewManager
import com.ai.osmos.tracking.events.RegisterEventInterface
import com.ai.osmos.utils.error.ErrorCallback
import ads.config.AdConfigHolder
import ads.errors.ErrorCode
import ads.errors.ServiceException
import app.ads.fetch.AdApiClient
import java.lang.ref.WeakReference
import ads.nativeview.AdRendererImpl
import app.state.FlagHolder
import app.upload.EventTracker

class OsmosSDK internal constructor(val config: AdConfig) {

    init {
        // Runs on every construction, including build(), so the most recently constructed instance
        // decides this global flag.
        FlagHolder.initialized = config.debug
    }

    /**
     * Lazy with the default synchronized mode, so the tracker is built once, on the first
     * registerEvent call, even when threads race.
     */
    private val eventTracker: EventTracker by lazy { EventTracker(config) }
    private val adFetcher: AdApiClient by lazy { AdApiClient(config) }
    private val adRenderer: AdRendererImpl by lazy { AdRendererImpl(config) }

    /**
     * Returns the same lazily built tracker object on every call.
     */
    fun registerEvent(): RegisterEventInterface {
        return eventTracker;
    }

    fun adFetcherSDK(): AdFetcherSDKInterface {
        return adFetcher;
    }

    fun adRenderer(): AdRendererInterface {
        return adRenderer;
    }

    // View management APIs

    fun bannerAdView(): BannerAdViewManager {
        // No caching: each call gives a new manager sharing this instance's config.
        return BannerAdViewManager(config)
    }

    fun interstitialAdView(): InterstitialAdViewManager {
        return InterstitialAdViewManager(config)
    }

    fun carouselAdView(): CarouselAdViewManager {
        return CarouselAdViewManager(config)
    }

    fun multiAdCarouselView(): MultiAdCarouselViewManager {
        return MultiAdCarouselViewManager(config)
    }

    fun pipAdView(): PIPAdViewManager {
        return PIPAdViewManager(config)
    }

    fun sliderAdView(): AdConfigHolder {
        return AdConfigHolder(config)
    }

    /**
     * The vertical, horizontal and plain native view methods all build the same manager type from
     * the same config.
     */
    fun nativeAdVerticalView(): NativeAdViewManager {
        return NativeAdViewManager(config)
    }

    fun nativeAdCarouselView(): NativeAdCarouselViewManager {
        return NativeAdCarouselViewManager(config)
    }

    fun nativeAdHorizontalView(): NativeAdViewManager {
        return NativeAdViewManager(config)
    }

    fun nativeAdView(): NativeAdViewManager {
        return NativeAdViewManager(config)
    }

    fun pdaAdView(): PDAAdViewManager {
        return PDAAdViewManager(config)
    }

    companion object {
        /**
         * Volatile so that the unlocked checks in initialize and globalInstance see an instance
         * written inside the synchronized block.
         */
        @Volatile
        private var instance: OsmosSDK? = null

        fun clientId(clientId: String): Builder {
            return Builder().clientId(clientId)
        }

        private fun initialize(
            config: AdConfig,
            errorCallback: WeakReference<ErrorCallback>? = null
        ) {
            // Unlocked fast path that fails without taking the lock when an instance is already
            // set.
            if (instance != null) {
                throw ServiceException(ErrorCode.ALREADY_INITIALIZED)
            }

            synchronized(this) {
                // Re-checked under the lock, so when two threads pass the first check together
                // only one creates an instance and the other throws.
                if (instance != null) {
                    throw ServiceException(ErrorCode.ALREADY_INITIALIZED)
                }
                instance = OsmosSDK(config)
            }
        }

        @Throws(ServiceException::class)
        fun globalInstance(): OsmosSDK = instance ?: throw ServiceException(
            ErrorCode.NOT_INITIALIZED
        )

        /**
         * Only clears the global slot; callers still holding the old instance keep using it.
         */
        fun shutdown() {
            instance = null
        }

        class Builder {
            private var builderClientId: String? = null
            private var builderDebug = false
            /**
             * These defaults apply when the matching host setter is never called.
             */
            private var builderProductAdsHost = "products.adserver.example"
            private var builderDisplayAdsHost = "display.adserver.example"
            private var builderEventTrackingHost = "events.adserver.example"
            private var builderErrorCallback: WeakReference<ErrorCallback>? = null

            fun clientId(clientId: String): Builder = apply {
                this.builderClientId = clientId
            }

            fun productAdsHost(host: String): Builder = apply {
                this.builderProductAdsHost = host
            }

            fun displayAdsHost(host: String): Builder = apply {
                this.builderDisplayAdsHost = host
            }

            fun eventTrackingHost(host: String): Builder = apply {
                this.builderEventTrackingHost = host
            }

            /**
             * Calling debug() with no argument turns debug on.
             */
            fun debug(debug: Boolean = true): Builder = apply {
                this.builderDebug = debug
            }

            fun errorCallback(callback: WeakReference<ErrorCallback>): Builder = apply {
                this.builderErrorCallback = callback
            }

            @Throws(ServiceException::class)
            fun buildGlobalInstance() {
                // A client id is the only required setting; without one this throws
                // MISSING_CLIENT_ID before any config is built.
                val clientIdValue = builderClientId
                    ?: throw ServiceException(ErrorCode.MISSING_CLIENT_ID)

                val config = AdConfig(
                    clientId = clientIdValue,
                    debug = builderDebug,
                    adServerBaseUrl = "https://$builderDisplayAdsHost",
                    productAdsServerBaseUrl = "https://$builderProductAdsHost",
                    eventTrackingServerBaseUrl = "https://$builderEventTrackingHost"
                )

                // Throws ALREADY_INITIALIZED if a global instance already exists, until shutdown
                // is called.
                initialize(config, builderErrorCallback)
            }

            @Throws(ServiceException::class)
            fun build(): OsmosSDK {
                val clientIdValue = builderClientId
                    ?: throw ServiceException(ErrorCode.MISSING_CLIENT_ID)

                val config = AdConfig(
                    clientId = clientIdValue,
                    debug = builderDebug,
                    adServerBaseUrl = "https://$builderDisplayAdsHost",
                    productAdsServerBaseUrl = "https://$builderProductAdsHost",
                    eventTrackingServerBaseUrl = "https://$builderEventTrackingHost"
                )

                // The result is not stored as the global instance, so globalInstance still throws
                // unless buildGlobalInstance was used.
                return OsmosSDK(config)
            }
        }
    }

}
