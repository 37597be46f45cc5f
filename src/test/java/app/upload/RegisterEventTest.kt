package app.upload

import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.events.PurchaseProduct
import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.events.RegisterEventInterface
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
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
class RegisterEventTest {
    private lateinit var server: AdServerStandIn

    @Before
    fun start() { server = AdServerStandIn.start() }

    @After
    fun stop() = server.close()

    /** As a host app gets it: the event API of an SDK built for the stand-in's host. */
    private fun registerEvent(host: String = server.host): RegisterEventInterface =
        OsmosSDK.clientId("10001").eventTrackingHost(host).build().registerEvent()

    /**
     * last() throws when nothing has been recorded, so a call that sent no request fails here.
     */
    private fun lastUrl(): HttpUrl = server.requests().last().requestUrl!!

    /**
     * The key is used as the assertion message, so a failure names the parameter; an expected null
     * asserts that the parameter was not sent.
     */
    private fun assertQuery(url: HttpUrl, vararg expected: Pair<String, String?>) =
        expected.forEach { (k, v) -> assertEquals(k, v, url.queryParameter(k)) }

    @Test
    fun hostAppRegistersClickProductAndVideoEvents() = runBlocking {
        val events = registerEvent()

        val reply = events.registerAdClickEvent("ubid-1", "uclid-1", TrackingParams.builder().add("page", "home").build())
        // The reply wraps the server's answer, with "status" true and a "response" map holding the
        // HTTP code.
        assertEquals(true, reply!!["status"])
        assertEquals(200, (reply["response"] as Map<*, *>)["code"])
        assertEquals("POST" to "/aclick", server.requests().last().method to lastUrl().encodedPath)
        assertQuery(lastUrl(), "client_id" to "10001", "cli_ubid" to "ubid-1", "uclid" to "uclid-1", "page" to "home",
            "os_name" to "Android", "event_name" to null)

        events.registerViewProductEvent("ubid-1", "sku-9", 12.5f, "m-3")
        assertEquals("/events", lastUrl().encodedPath)
        // No quantity is passed, so product_quantities falls back to "1"; the price float 12.5f is
        // sent as "12.5".
        assertQuery(lastUrl(), "event_name" to "viewproduct", "sku_id" to "sku-9", "product_prices" to "12.5",
            "seller_id" to "m-3", "product_quantities" to "1")

        // A caller's key overrides the built one; a null price is left out rather than sent as "null".
        events.registerAdd2CartEvent("ubid-1", "sku-9", trackingParams = TrackingParams.builder().add("sku_id", "sku-x").build())
        assertQuery(lastUrl(), "event_name" to "funnel_add2cart", "sku_id" to "sku-x", "product_prices" to null, "seller_id" to null)

        events.registerAdImpressionEvent("ubid-1", "uclid-1", 3)
        assertQuery(lastUrl(), "event_name" to "funnel_impression", "uclid" to "uclid-1", "position" to "3")
        events.registerVideoProgressEvent("ubid-1", "uclid-1", 5f, 30f)
        assertQuery(lastUrl(), "event_name" to "funnel_video_progress", "video_view_sec" to "5.0", "video_duration_sec" to "30.0")
        events.registerVideoActionEvent("ubid-1", "uclid-1", 7f, VideoActionType.MUTE)
        assertQuery(lastUrl(), "event_name" to "funnel_video_action", "action_type" to "mute", "video_view_sec" to "7.0")
        assertEquals(6, server.requests().size)
    }

    @Test
    fun purchaseIsSentWithItsOrder() = runBlocking {
        val events = registerEvent()
        // The second product is built without a seller argument.
        val products = listOf(PurchaseProduct("tea-1", 4.5f, 2, "sel-1"), PurchaseProduct("cup-9", 3.0f, 1))
        events.registerPurchaseEvent("ubid-1", 42, "order-9", products)
        // Only the entry with a seller gives a seller_id.
        assertQuery(lastUrl(), "event_name" to "funnel_salecomplete", "product_prices" to "4.5|3.0",
            "product_quantities" to "2|1", "sku_id" to "tea-1|cup-9", "seller_id" to "sel-1",
            "sales" to "42", "item_identifier" to "order-9")
    }

    @Test
    fun failedSendsGiveNullAndReachTheErrorCallback() = runBlocking {
        val codes = mutableListOf<String>()
        val callback = object : ErrorCallback {
            override fun onError(errorCode: String, errorMessage: String, error: Throwable?) { codes += errorCode }
        }
        // Bad status: the stand-in answers 404 under an unknown path prefix.
        assertNull(registerEvent("${server.host}/nowhere").registerAdClickEvent("ubid-1", "uclid-1", errorCallback = callback))
        assertEquals("/nowhere/aclick", lastUrl().encodedPath)
        // Nothing listening: a network failure.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        assertNull(registerEvent("localhost:$closedPort").registerAdImpressionEvent("ubid-1", "uclid-1", errorCallback = callback))
        // Only the first and last codes are checked, in call order, and the whole list is the
        // failure message.
        assertTrue(codes.toString(), codes.first() == "ERROR_BAD_STATUS" && codes.last() == "ERROR_NETWORK_FAILURE")
    }
}
