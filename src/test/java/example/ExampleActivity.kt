/*
 * Runs every SDK step in one main-scope coroutine, so the ads are fetched, shown and clicked
 * strictly in order. SDK failures reach onError and land in log instead of being thrown. The
 * public log and done let the driving test read progress.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.NativeAdSettings
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The host app's part of the example: configures the SDK with the hosts it is given, fetches a banner and a native ad
 * through adRenderer(), shows them through bannerAdView() and nativeAdView(), and registers a click.
 */
class ExampleActivity : Activity() {
    val log = mutableListOf<String>()
    /**
     * Set only once the click step has finished, so a reader waiting on it knows every step has
     * run.
     */
    var done = false

    private val onError = object : ErrorCallback {
        override fun onError(errorCode: String, errorMessage: String, error: Throwable?) {
            log += "error: $errorCode $errorMessage"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host extra is required; starting the activity without it throws here.
        val host = intent.getStringExtra("host")!!
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(page)

        // Fails with ERROR_ALREADY_INITIALIZED if an earlier global instance is still alive.
        OsmosSDK.clientId("10001").productAdsHost(host).displayAdsHost(host).eventTrackingHost(host)
            .buildGlobalInstance()
        val sdk = OsmosSDK.globalInstance()

        MainScope().launch {
            val banner = sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "home", "banner_image", errorCallback = onError)
            log += "fetched banner: ${banner.keys}"
            // When showAd returns null, no view is added and no "shown" line is logged.
            sdk.bannerAdView().showAd(this@ExampleActivity, banner, BannerAdSettings(width = 300, height = 150, errorCallback = onError))
                ?.let { page.addView(it); log += "shown: ${it.javaClass.simpleName}" }

            val native = sdk.adRenderer().fetchNativePlaHomePageAds("ubid-1", 1, errorCallback = onError)
            log += "fetched native ad: ${native.keys}"
            sdk.nativeAdView().showAd(this@ExampleActivity, native,
                NativeAdSettings(adType = NativeAdStyle.Vertical, width = 300, errorCallback = onError))
                ?.let { page.addView(it); log += "shown: ${it.javaClass.simpleName}" }

            val click = sdk.registerEvent().registerAdClickEvent("ubid-1", "u-example-click", errorCallback = onError)
            // The click result may be null, which then appears as null in the log.
            log += "registered a click: ${click?.get("response")}"
            done = true
        }
    }
}
