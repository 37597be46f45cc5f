/*
 * Tests the fetcher that OsmosSDK's builder returns, against a local HTTP server that is started
 * before each test and closed after it. Each call returns a map, and its "response" entry holds
 * the raw JSON body as a "data" string, which body() parses. Each test then checks the server's
 * last recorded request (path, query parameters or JSON body) to see what the SDK sent. Failures
 * are checked as a null return plus error codes passed to the callback.
 */
package app.ads.fetch

import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.CustomTargeting
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AdServerStandIn
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AdFetcherSDKTest {
    private lateinit var server: AdServerStandIn

    @Before
    fun start() { server = AdServerStandIn.start() }

    @After
    fun stop() = server.close()

    /** The fetcher as a host app gets it from OsmosSDK. */
    private fun fetcher(clientId: String = "10001", host: String = server.host): AdFetcherSDKInterface =
        OsmosSDK.clientId(clientId).productAdsHost(host).displayAdsHost(host).eventTrackingHost(host).build().adFetcherSDK()

    /**
     * The !! throws if the fetch failed and returned null, so only calls expected to succeed go
     * through here.
     */
    private fun body(reply: Map<String, Any>?) = JSONObject((reply!!["response"] as Map<*, *>)["data"] as String)

    /**
     * The most recent request the server received, so it must be read right after the call it
     * checks.
     */
    private fun lastUrl() = server.requests().last().requestUrl!!

    @Test
    fun hostAppFetchesDisplayProductAndTpaAds() = runBlocking {
        val sdk = fetcher()

        val display = sdk.fetchDisplayAdsWithAu("ubid-1", "home", 1, listOf("banner_image", "carousel"),
            listOf(CustomTargeting.customTarget("gender", "f")))
        // The ads object keeps the ad units in the order they were requested.
        assertEquals(listOf("banner_image", "carousel"), body(display).getJSONObject("ads").keys().asSequence().toList())
        assertEquals("/v2/bsda", lastUrl().encodedPath)
        // A list of ad units goes out as repeated au[] parameters, one per unit.
        assertEquals(listOf("banner_image", "carousel"), lastUrl().queryParameterValues("au[]"))
        // The custom target gender=f is sent as the query parameter f.gender, and pcnt_au carries
        // the count of 1.
        mapOf("pt" to "home", "pcnt_au" to "1", "cli_ubid" to "ubid-1", "client_id" to "10001", "f.gender" to "f")
            .forEach { (k, v) -> assertEquals(k, v, lastUrl().queryParameter(k)) }

        val byPageType = sdk.fetchDisplayAdsWithPt("ubid-1", "video", 1)
        assertEquals("banner_video", body(byPageType).getJSONObject("ads").keys().next())
        // Fetching by page type uses the /pt path and sends no au[] at all.
        assertEquals("/v2/bsda/pt" to null, lastUrl().encodedPath to lastUrl().queryParameter("au[]"))

        // The search keyword goes out as keywords[], and the brand filter goes out as brands[].
        val search = sdk.fetchPlaSearchPageAds("ubid-1", 2, "mug", "search-page", ProductAdsFilter.brands(listOf("Acme")))
        assertEquals(2, body(search).getJSONArray("products").length())
        assertEquals(listOf("/sda", "search", "search-page", "mug", "Acme"), lastUrl().let {
            listOf(it.encodedPath, it.queryParameter("page_type"), it.queryParameter("page_name"),
                it.queryParameter("keywords[]"), it.queryParameter("brands[]"))
        })
        sdk.fetchPlaCategoryPageAds("ubid-1", 1, listOf("kitchen"))
        assertEquals(listOf("category", "1", "kitchen"),
            lastUrl().let { listOf(it.queryParameter("page_type"), it.queryParameter("pcnt"), it.queryParameter("categories[]")) })

        val tpa = sdk.fetchTpaPageAds("ubid-1", 1, listOf("sku-3"), "tpa-page")
        assertEquals("sku-3", body(tpa).getJSONArray("products").getJSONObject(0).getString("skuId"))
        val posted = server.requests().last()
        assertEquals("POST /sda/v1", "${posted.method} ${posted.requestUrl!!.encodedPath}")
        // Reading with readUtf8 consumes the recorded body, so it is read only once.
        val json = JSONObject(posted.body.readUtf8())
        // In the JSON body pcnt is a number and client_id is a string, unlike the query-string
        // fetches.
        assertEquals(listOf("ubid-1", 1, "TPA", "10001", "sku-3", "tpa-page"), listOf(json["cli_ubid"], json["pcnt"],
            json["page_type"], json["client_id"], json.getJSONArray("sku_ids")[0], json["page_name"]))
    }

    @Test
    fun failuresReachTheCallbackAndReturnNull() = runBlocking {
        val codes = mutableListOf<String>()
        val callback = object : ErrorCallback {
            override fun onError(errorCode: String, errorMessage: String, error: Throwable?) { codes += errorCode }
        }
        // The stand-in answers an unknown client id with 401, as the ad server would.
        assertNull(fetcher(clientId = "nobody").fetchPlaHomePageAds("ubid-1", 1, errorCallback = callback))
        // The unauthorised request still reached /sda, so the null comes from the 401 status and
        // not from a failure to connect.
        assertEquals("/sda", lastUrl().encodedPath)
        // Binding port 0 takes a free port, and use closes it again, so nothing is listening there
        // and the connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(fetcher(host = "localhost:$closedPort")
            .fetchDisplayAdsWithAu("ubid-1", "home", 1, listOf("banner_image"), errorCallback = callback))
        // The codes arrive in call order: ERROR_BAD_STATUS for the 401 reply, then
        // ERROR_NETWORK_FAILURE for the refused connection.
        assertEquals(listOf("ERROR_BAD_STATUS", "ERROR_NETWORK_FAILURE"), codes)
    }
}
