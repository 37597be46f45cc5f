package ads.nativeview

import ads.AdType
import ads.CarouselAd
import ads.ImageAd
import ads.MultiAd
import ads.NativeAd
import ads.PdaAd
import ads.VideoAd
import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.enums.AdPlacement
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.models.enums.NativeAdFormat
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AdServerStandIn

@RunWith(RobolectricTestRunner::class)
class AdRendererTest {
    private lateinit var server: AdServerStandIn

    @Before
    fun start() { server = AdServerStandIn.start() }

    @After
    fun stop() = server.close()

    /**
     * Built through the public builder with every host on the test server. The server answers
     * client id "10001" and answers others with 401.
     */
    private fun renderer(clientId: String = "10001"): AdRendererInterface =
        OsmosSDK.clientId(clientId).productAdsHost(server.host).displayAdsHost(server.host).eventTrackingHost(server.host)
            .build().adRenderer()

    private val errors = mutableListOf<String>()
    private val callback = object : ErrorCallback {
        override fun onError(errorCode: String, errorMessage: String, error: Throwable?) { errors += errorCode }
    }

    @Test
    fun hostAppFetchesDisplayAdsAsModels() = runBlocking {
        val renderer = renderer()

        // Fetches return a map with the model under "ad".
        val image = renderer.fetchBannerAdsWithAu("ubid-1", "home", "banner_image", errorCallback = callback)["ad"] as ImageAd
        val request = server.requests().last().requestUrl!!
        // The ubid goes out as cli_ubid, the page type as pt and the ad unit as au[].
        assertEquals(listOf("ubid-1", "home", "banner_image"),
            listOf(request.queryParameter("cli_ubid"), request.queryParameter("pt"), request.queryParameter("au[]")))
        assertEquals(AdType.IMAGE, image.config)
        assertEquals("osmos_sdk/image/v1/banner-1", image.placementId)
        // adUnitId holds the cli_ubid passed in, and adUnit holds the ad unit name.
        assertEquals("ubid-1", image.adUnitId)
        assertEquals("banner_image", image.adUnit)
        // Tracking and media URLs are the server's own URLs, as served.
        assertEquals(server.url("aclick?uclid=u-banner-image"), image.clickTrackingUrl)
        assertEquals(server.url("events?uclid=u-banner-image"), image.impressionTrackingUrl)
        assertEquals(server.url("media/ad.png"), image.elements.url)
        // Width 300, height 250, and the close button after 3 s.
        assertEquals(listOf(300, 250, 3), listOf(image.elements.width, image.elements.height, image.elements.closeButtonSec))
        assertEquals("https://example.com/banner", image.elements.destinationUrl)

        // A video element parses to a VideoAd whose player URL is the media value.
        val video = renderer.fetchBannerAdsWithAu("ubid-1", "home", "banner_video")["ad"] as VideoAd
        assertEquals(AdType.VIDEO, video.config)
        assertEquals(server.url("media/ad.mp4"), video.videoUrl)
        assertEquals(1, video.elements.videoProgressSec)

        // Several ads under one ad unit come back as a list of MultiAd, image and video alike.
        val multi = renderer.fetchMultiAdCarouselWithAu("ubid-1", "home", "multi_ad", 2)["ad"] as List<*>
        // The uclids keep the order the server sent them in.
        assertEquals(listOf("u-multi-1", "u-multi-2"), multi.map { (it as MultiAd).uclid })
        assertEquals(listOf("IMAGE", "VIDEO"), multi.map { (it as MultiAd).elements.type })
        // The count asked for goes out as pcnt_au.
        assertEquals("2", server.requests().last().requestUrl!!.queryParameter("pcnt_au"))

        val carousel = renderer.fetchCarouselAdWithAu("ubid-1", "home", "carousel")["ad"] as CarouselAd
        // Each card carries its own media type, so one carousel can mix image and video.
        assertEquals(listOf("IMAGE", "VIDEO"), carousel.elements.items.map { it.media.type })
        assertEquals("https://example.com/card-2", carousel.elements.items[1].destinationUrl)

        val pda = renderer.fetchPdaAdWithAu("ubid-1", "home", "pda")["ad"] as PdaAd
        assertEquals(AdType.PDA_AD, pda.config)
        assertEquals(listOf("Green Mug", "Green Cup"), pda.elements.productList.map { it.productName })
        // A product without a sale price parses to null, not to 0.
        assertEquals(listOf(9.99f, null), pda.elements.productList.map { it.salePrice })
        assertTrue(errors.isEmpty())
    }

    @Test
    fun hostAppFetchesNativeProductAds() = runBlocking {
        val renderer = renderer()

        // Two products ask for the carousel format: the list of NativeAds.
        val list = renderer.fetchNativePlaAds("ubid-2", AdPlacement.HOME, 2, "home-page", errorCallback = callback)["ad"] as List<*>
        // AdPlacement.HOME goes out as page_type "home" and the count as pcnt.
        val request = server.requests().last().requestUrl!!
        assertEquals(listOf("ubid-2", "home", "home-page", "2"), listOf("cli_ubid", "page_type", "page_name", "pcnt")
            .map { request.queryParameter(it) })
        val mug = list[0] as NativeAd
        assertEquals(listOf("sku-1", "sku-2"), list.map { (it as NativeAd).skuId })
        // clientId is the builder's "10001" as a Long, and adUnitId carries the ubid.
        assertEquals(listOf("Green Mug", 12.5f, 9.99f, "pla-sku-1", "ubid-2", 10001L),
            listOf(mug.productName, mug.mrp, mug.salePrice, mug.placementId, mug.adUnitId, mug.clientId))
        assertNull((list[1] as NativeAd).salePrice)

        // One product asks for the single format; the page name goes out as page_name, not as cli_ubid.
        val single = renderer.fetchNativePlaProductPageAds("ubid-3", 1, listOf("sku-1"), "pdp")["ad"] as NativeAd
        // The product page call goes out as page_type "product".
        assertEquals("sku-1", single.skuId)
        assertEquals(listOf("ubid-3", "product", "pdp"), listOf("cli_ubid", "page_type", "page_name")
            .map { server.requests().last().requestUrl!!.queryParameter(it) })

        // TPA goes out as a JSON POST and reads the TPA products.
        val tpa = renderer.fetchNativePlaTpaPageAds("ubid-4", 1, listOf("sku-3"), "tpa-page")["ad"] as NativeAd
        assertEquals("Green Plate", tpa.productName)
        // TPA is the only call here sent as a POST, to /sda/v1.
        assertEquals("POST /sda/v1", server.requests().last().let { "${it.method} ${it.requestUrl!!.encodedPath}" })
        assertTrue(errors.isEmpty())
    }

    @Test
    fun failedFetchGivesEmptyMapAndReportsTheError() = runBlocking {
        // An unknown client id gets 401 from the server: the host sees an empty map and one error.
        assertEquals(emptyMap<String, Any>(), renderer("nobody").fetchBannerAdsWithAu("ubid-1", "home", "banner_image", errorCallback = callback))
        // A 401 gives an empty map, not null, and one error per call.
        assertEquals(emptyMap<String, Any>(), renderer("nobody").fetchNativePlaHomePageAds("ubid-1", 1, errorCallback = callback))
        assertEquals(2, errors.size)
        // An ad unit the server has no ads for is no error, just no ad.
        assertEquals(emptyMap<String, Any>(), renderer().fetchBannerAdsWithAu("ubid-1", "home", "none", errorCallback = callback))
        // The server has no ads for "none", so the result is an empty map and the error count
        // stays at 2.
        assertEquals(2, errors.size)
    }

    /**
     * Builds minimal ad JSON. A null type leaves the type key out, and extra is spliced into
     * elements.
     */
    private fun ad(type: String?, extra: String = "") =
        """{"crt":"c","uclid":"u","elements":{${type?.let { "\"type\":\"$it\"," } ?: ""}"value":"v","height":1,"width":2$extra}}"""

    @Test
    fun displayParserRules() {
        val r = renderer()
        // MultiAdCarousel is the default, so the result holds a list, which ads() reads.
        fun parse(json: String, format: DisplayAdFormat = DisplayAdFormat.MultiAdCarousel) = r.parseDisplayAdResponse(json, "ubid", format)
        fun ads(body: String) = parse(body)["ad"] as List<*>

        // Malformed JSON, blank input, no or empty "ads": no ad at all.
        listOf("{not json", " ", "{}", """{"ads":{}}""", """{"ads":{"x":[]}}""").forEach { assertEquals(it, emptyMap<String, Any>(), parse(it)) }
        // A missing type means IMAGE; carousel_cards makes a carousel whatever the type says.
        assertTrue(ads("""{"ads":{"a":[${ad(null)}]}}""").single() is ImageAd)
        // The carousel_cards key alone makes a CarouselAd, even when the list is empty and the
        // type says IMAGE.
        assertTrue(ads("""{"ads":{"a":[${ad("IMAGE", ",\"carousel_cards\":[]")}]}}""").single() is CarouselAd)
        // Unknown types and ads without "elements" are dropped; other keys still parse.
        assertEquals(listOf(AdType.VIDEO), ads("""{"ads":{"a":[${ad("SPINNER")}],"b":[{"crt":"x"}],"c":[${ad("video")}]}}""").map { (it as VideoAd).config })
        // A PDA ad whose product_list holds a non-object throws: parsing stops, ads parsed before are kept.
        val kept = parse("""{"ads":{"a":[${ad("IMAGE")}],"b":[${ad("PDA_AD", ",\"product_list\":[1]")}]}}""", DisplayAdFormat.Banner)
        assertTrue(kept["ad"] is ImageAd)
        // The single-ad formats take the first ad of the first key.
        assertEquals("u1", (parse("""{"ads":{"a":[${ad("IMAGE").replace("\"u\"", "\"u1\"")}],"b":[${ad("IMAGE")}]}}""", DisplayAdFormat.Banner)["ad"] as ImageAd).uclid)
    }

    @Test
    fun nativeParserRules() {
        val r = renderer()
        fun parse(json: String, format: NativeAdFormat = NativeAdFormat.NativeCarouselAd) = r.parseNativeAdResponse(json, "ubid", format)
        // An empty string, malformed JSON, an empty products array and a body without products all
        // give an empty map.
        listOf("", "{not json", """{"products":[]}""", """{"ads":[]}""").forEach { assertEquals(it, emptyMap<String, Any>(), parse(it)) }
        // A product entry that is not an object is skipped; the other products are kept.
        assertEquals(listOf("a"), (parse("""{"products":[{"skuId":"a","crt":"c"}, 7]}""")["ad"] as List<*>).map { (it as NativeAd).skuId })
        // Missing fields take defaults: "" for the required strings, null for the optional ones.
        val ad = parse("""{"products":[{"skuId":"a","crt":"c"}]}""", NativeAdFormat.NativeAd)["ad"] as NativeAd
        // placementId is the crt "c" and adUnitId is the ubid passed to the parser.
        assertEquals(listOf<Any?>("a", "", "c", "ubid", null, null), listOf(ad.skuId, ad.productName, ad.placementId, ad.adUnitId, ad.imageUrl, ad.salePrice))
    }
}
