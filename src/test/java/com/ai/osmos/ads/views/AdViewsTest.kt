package com.ai.osmos.ads.views

import testing.pollUntil
import testing.idleLooperAndQueuedWork
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.CarouselAdSettings
import com.ai.osmos.ads.views.managers.MultiAdCarouselSettings
import com.ai.osmos.ads.views.managers.NativeAdCarouselSettings
import com.ai.osmos.ads.views.managers.NativeAdSettings
import com.ai.osmos.ads.views.managers.PDAAdSettings
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import stubs.AdServerStandIn

/**
 * The view jobs as a host app calls them: OsmosSDK...build() -> a view manager -> showAd(activity, adMap, settings),
 * the view put on screen in a Robolectric activity; impressions and clicks must reach the stand-in event server.
 */
@RunWith(RobolectricTestRunner::class)
class AdViewsTest {
    private lateinit var server: AdServerStandIn
    private lateinit var sdk: OsmosSDK
    private lateinit var activity: Activity
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Entries have the form "CODE: message", so tests can match on startsWith(code) or on the full
     * text.
     */
    private val errors = mutableListOf<String>()
    private val onError = object : ErrorCallback {
        override fun onError(errorCode: String, errorMessage: String, error: Throwable?) {
            // Locks the list because views may report errors from background threads.
            synchronized(errors) { errors += "$errorCode: $errorMessage" }
        }
    }

    @Before
    fun start() {
        server = AdServerStandIn.start()
        // WorkManager is the host app's to initialise (its manifest does it in a real app).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        sdk = OsmosSDK.clientId("10001").productAdsHost(server.host).displayAdsHost(server.host)
            .eventTrackingHost(server.host).build()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() {
        server.close()
        WorkManagerImpl.setDelegate(null)
    }

    /** Runs the main looper and lets queued tracking work run (network met) until [done] holds (at most 10 s). */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The AssertionError names what was awaited, so a timeout says which step stalled instead
        // of failing a later assertion with a less clear message.
        if (!pollUntil(step = { idleLooperAndQueuedWork(app) }, done = done)) throw AssertionError("timed out waiting for $what")
    }

    /**
     * A null view fails at once and lists the errors collected so far. Otherwise the view becomes
     * the activity's content inside a FrameLayout, and the main looper idles so that attach and
     * layout callbacks have run before the caller inspects it.
     */
    private fun show(view: View?): View {
        assertNotNull("showAd returned no view; errors: $errors", view)
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        shadowOf(Looper.getMainLooper()).idle()
        return view!!
    }

    /**
     * Counts requests to path that mention uclid in either the URL or the body. body.clone() is
     * needed because readUtf8 consumes an okio Buffer, and the clone leaves the recorded body
     * intact for later counts.
     */
    private fun sent(path: String, uclid: String) = server.requests().count {
        it.requestUrl!!.encodedPath == path && (it.requestUrl.toString() + it.body.clone().readUtf8()).contains(uclid)
    }

    private fun arrived(path: String, uclid: String) = sent(path, uclid) > 0

    /**
     * Lists the view and all its descendants in depth-first pre-order.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /**
     * Only visible TextViews count, so hidden labels such as an absent discount do not match.
     */
    private fun View.texts() = all<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /** Three products as the product-ad server sends them; the last one has no sale price. */
    private fun plaJson(count: Int = 3, image: Boolean = true) = """{"products": [""" + (1..count).joinToString(",") {
        """{"client_id": 10001, "skuId": "sku-$it", "name": "Mug $it", "mrp": 10.0,""" +
            (if (it < count) """ "salePrice": 8.0,""" else "") +
            """ "productUrl": "https://example.com/p/$it", "store_id": "s", "uclid": "u-pla-$it", "crt": "pla-$it"""" +
            (if (image) """, "imageUrl": "${server.url("media/ad.png")}"}""" else "}")
    } + "]}"

    @Test
    fun bannerShowsImageAtSettingsSizeAndReportsImpressionAndClick() = runBlocking {
        val ad = sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "home", "banner_image")
        val clicks = mutableListOf<Map<String, Any?>>()
        val loads = mutableListOf<String>()
        val view = show(sdk.bannerAdView().showAd(activity, ad, BannerAdSettings(width = 200, height = 150, errorCallback = onError)))
        (view as BannerAdView).setAdClickListener { clicks += it }
        view.setViewLoadListener { _, ubid -> loads += ubid }

        waitFor("the banner bitmap") { view.all<ImageView>().any { it.drawable != null } }
        val image = view.all<ImageView>().single()
        // The image's layout params take the settings' 200 by 150 directly.
        assertEquals(200 to 150, image.layoutParams.width to image.layoutParams.height)
        waitFor("the impression") { arrived("/events", "u-banner-image") }

        // A single click must both notify the listener once and send one /aclick request.
        image.performClick()
        waitFor("the click") { arrived("/aclick", "u-banner-image") }
        assertEquals(1, clicks.size)
        assertTrue(clicks[0].toString(), clicks[0].toString().contains("u-banner-image"))
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun nativeVerticalAndHorizontalCardsShowTheProductAndTrackIt() {
        val ad = sdk.adRenderer().parseNativeAdResponse(plaJson(2), "ubid-1", NativeAdFormat.NativeAd)
        val clicks = mutableListOf<Map<String, Any?>>()
        val vertical = show(sdk.nativeAdVerticalView().showAd(activity, ad,
            NativeAdSettings(adType = NativeAdStyle.Vertical, width = 150, adLabelText = "Ad", errorCallback = onError)))
        (vertical as NativeAdVerticalView).setAdClickListener { clicks += it }

        waitFor("the product image") { vertical.all<ImageView>().any { it.drawable != null } }
        // The card shows sale price 8.0 and mrp 10.0, each with a rupee sign, and "20%" from (10 -
        // 8) / 10; "Ad" comes from adLabelText.
        assertTrue(vertical.texts().toString(), vertical.texts().containsAll(listOf("Mug 1", "₹8.0", "₹10.0", "20%", "Ad")))
        waitFor("the impression") { arrived("/events", "u-pla-1") }
        (vertical.getChildAt(0)).performClick()
        waitFor("the click") { arrived("/aclick", "u-pla-1") }
        assertEquals(1, clicks.size)

        // The horizontal card lays the same pieces out in a row: image first, texts beside it.
        val horizontal = show(sdk.nativeAdHorizontalView().showAd(activity, ad,
            NativeAdSettings(adType = NativeAdStyle.Horizontal, width = 300, errorCallback = onError)))
        waitFor("the horizontal card") { horizontal.texts().contains("Mug 1") }
        assertTrue(horizontal.all<ImageView>().isNotEmpty())
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun nativeCarouselLaysOutOneCardPerProduct() {
        val ad = sdk.adRenderer().parseNativeAdResponse(plaJson(3), "ubid-1", NativeAdFormat.NativeCarouselAd)
        val view = show(sdk.nativeAdCarouselView().showAd(activity, ad,
            NativeAdCarouselSettings(adType = NativeAdStyle.Vertical, width = 300, errorCallback = onError)))

        waitFor("the carousel") { view.all<RecyclerView>().isNotEmpty() }
        val list = view.all<RecyclerView>().single()
        // One adapter item per product: plaJson(3) gives three.
        assertEquals(3, list.adapter!!.itemCount)
        waitFor("the first card") { view.texts().contains("Mug 1") }
        // The third product has no sale price: its card still shows, without a discount.
        list.scrollToPosition(2)
        waitFor("the third card") { view.texts().contains("Mug 3") }
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun carouselsLoadedAgainShowOnlyTheLatestLoad() = runBlocking {
        val fetched = sdk.adRenderer().fetchMultiAdCarouselWithAu("ubid-1", "home", "multi_ad", 2)
        // Keeps the map's "ad" key but only the first fetched ad.
        val ad = mapOf("ad" to (fetched["ad"] as List<*>).take(1))
        val view = sdk.multiAdCarouselView().showAd(activity, ad, MultiAdCarouselSettings(width = 120, height = 100, errorCallback = onError))
        // A second load while the first is still rendering replaces it; the two never mix.
        (view as MultiAdCarouselView).loadAd(ad, activity as Context)
        // The view's job has a child coroutine for each running load, so no children means both
        // loads have ended.
        waitFor("both loads to end") { view.job.children.none() }
        // A single RecyclerView shows that the second load replaced the first instead of adding a
        // second list.
        assertEquals(1, view.all<RecyclerView>().size)

        val carouselAd = sdk.adRenderer().fetchCarouselAdWithAu("ubid-1", "home", "carousel")
        val carousel = sdk.carouselAdView().showAd(activity, carouselAd, CarouselAdSettings(width = 300, height = 200, errorCallback = onError))
        (carousel as CarouselAdView).loadAd(carouselAd, activity as Context)
        waitFor("both carousel loads to end") { carousel.job.children.none() }
        assertEquals(1, carousel.all<RecyclerView>().size)
        // Shown and loaded again, the new list highlights its centred card, though the old one ended on the same card.
        show(carousel)
        carousel.loadAd(carouselAd, activity as Context)
        // The centred card's dot is a "•" TextView coloured white; the wait passes only once the
        // new list has drawn that highlight.
        waitFor("the new list's centred dot") { carousel.all<TextView>().any { it.text == "•" && it.currentTextColor == Color.WHITE } }
    }

    @Test
    fun pdaViewsShowBannerAndProductCardsAndTrackProductClicks() = runBlocking {
        val ad = sdk.adRenderer().fetchPdaAdWithAu("ubid-1", "home", "pda")
        // Runs once per NativeAdStyle value; the safe casts let the loop set a click listener on
        // whichever PDA view type showAd returned.
        for (type in NativeAdStyle.values()) {
            val clicks = mutableListOf<Map<String, Any?>>()
            val view = show(sdk.pdaAdView().showAd(activity, ad, PDAAdSettings(adType = type, width = 300, errorCallback = onError)))
            (view as? PDAAdHorizontalView)?.setAdClickListener { clicks += it }
            (view as? PDAAdVerticalView)?.setAdClickListener { clicks += it }

            waitFor("$type PDA products") { view.all<RecyclerView>().any { it.adapter?.itemCount == 2 } }
            waitFor("$type PDA product card") { view.texts().containsAll(listOf("Green Mug", "₹9.99", "₹12.5")) }
            waitFor("$type PDA banner and product images") { view.all<ImageView>().count { it.drawable != null } >= 2 }
            val card = view.all<RecyclerView>().first { it.adapter?.itemCount == 2 }.getChildAt(0)
            // The count is taken before the click so the wait needs a new request, since an
            // earlier loop round already sent one for the same uclid.
            val registered = sent("/aclick", "u-pda-sku-1")
            // Clicks the first descendant of the first product card that has a click listener.
            card.all<View>().first { it.hasOnClickListeners() }.performClick()
            // The click forwarders hand the host the PDA ad's map (they drop the product's); the
            // product's own click is what reaches the event server.
            assertEquals("$type", "osmos_pda_banner/pda-1", clicks.single()["crt"])
            waitFor("$type product click to reach the event server") { sent("/aclick", "u-pda-sku-1") > registered }

            // An ad without products shows its banner over an empty product list.
            val bare = show(sdk.pdaAdView().showAd(activity, sdk.adRenderer().fetchPdaAdWithAu("ubid-1", "home", "pda_empty"),
                PDAAdSettings(adType = type, width = 300, errorCallback = onError)))
            waitFor("$type banner without products") { bare.all<ImageView>().any { it.drawable != null } }
            // listOf(0) means exactly one RecyclerView, and it has no items.
            assertEquals(listOf(0), bare.all<RecyclerView>().map { it.adapter?.itemCount })
        }
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun errorPathsShowPlaceholderOrReachTheErrorCallback() = runBlocking {
        // An empty ad map: a hidden placeholder, no load.
        val empty = show(sdk.bannerAdView().showAd(activity, emptyMap(), BannerAdSettings(errorCallback = onError)))
        // The placeholder is the container's first child, set to GONE.
        assertEquals(View.GONE, (empty as ViewGroup).getChildAt(0).visibility)

        // An image format the SDK cannot show, and an image URL that does not load, both reach the callback.
        val json = """{"ads": {"b": [{"client_id": 10001, "au": "b", "rank": 1, "uclid": "u-b", "crt": "osmos_sdk/image/v1/b",
            "click_tracking_url": "", "impression_tracking_url": "", "elements": {"type": "IMAGE",
            "value": "URL", "height": 100, "width": 100}}]}}"""
        val render = sdk.adRenderer()
        // The .bmp URL gives an image the SDK reports as ERROR_UNSUPPORTED_IMAGE_FORMAT.
        val bmp = render.parseDisplayAdResponse(json.replace("URL", server.url("media/ad.bmp")), "ubid-1",
            com.ai.osmos.models.enums.DisplayAdFormat.Banner)
        show(sdk.bannerAdView().showAd(activity, bmp, BannerAdSettings(errorCallback = onError)))
        waitFor("the format error") { synchronized(errors) { errors.any { it.startsWith("ERROR_UNSUPPORTED_IMAGE_FORMAT") } } }
        // Cleared so the next wait only passes on an error from the broken URL.
        errors.clear()
        val broken = render.parseDisplayAdResponse(json.replace("URL", server.url("media/missing.png")), "ubid-1",
            com.ai.osmos.models.enums.DisplayAdFormat.Banner)
        show(sdk.bannerAdView().showAd(activity, broken, BannerAdSettings(errorCallback = onError)))
        waitFor("the load error") { synchronized(errors) { errors.isNotEmpty() } }

        // Native: a product without an image and an empty product list take the placeholder; no width is refused.
        for (map in listOf(render.parseNativeAdResponse(plaJson(1, image = false), "u", NativeAdFormat.NativeAd),
                render.parseNativeAdResponse("""{"products": []}""", "u", NativeAdFormat.NativeAd))) {
            // These settings pass no errorCallback, so only the placeholder is checked here.
            val native = show(sdk.nativeAdView().showAd(activity, map,
                NativeAdSettings(adType = NativeAdStyle.Vertical, width = 150)))
            waitFor("the native placeholder") { (native as ViewGroup).childCount == 1 && native.getChildAt(0).visibility == View.GONE }
        }
        errors.clear()
        // With no width, showAd returns null and reports MISSING_WIDTH for the vertical style.
        assertNull(sdk.nativeAdView().showAd(activity, emptyMap(), NativeAdSettings(adType = NativeAdStyle.Vertical, errorCallback = onError)))
        assertEquals(listOf("MISSING_WIDTH: width is required for VERTICAL view type"), errors)
    }
}
