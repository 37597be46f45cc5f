/*
 * Tests how SendRequestCoroutine.sendRequest turns replies and failures into results. A 200 reply
 * comes back as a map whose "response" entry holds the status code and the raw body, and a POST
 * sends its params as a JSON body. A 500 status, a port with nothing listening and an unparsable
 * URL each surface as a ServiceException, each with its own error code. MockWebServer serves the
 * canned replies, and errorCodeOf pulls the code out of the thrown exception.
 */
package app.tag

import app.ad.parsing.HttpMethod
import ads.errors.ServiceException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SendRequestCoroutineTest {

    /**
     * fail throws an AssertionError, which is not a ServiceException, so it escapes the catch and
     * fails the test whenever the block returns normally; the "" after it only gives the try
     * branch a String type.
     */
    private fun errorCodeOf(block: suspend () -> Unit): String = runBlocking {
        try {
            block()
            fail("expected a ServiceException")
            ""
        } catch (e: ServiceException) {
            e.errorCode
        }
    }

    @Test
    fun okReplyIsWrappedAndPostSendsParamsAsJson() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{\"ok\":1}"))
            val url = server.url("/events").toString()
            val result = runBlocking {
                SendRequestCoroutine.sendRequest(HttpMethod.POST, url, mapOf("a" to 1), ApiClient())
            }
            assertEquals(mapOf("code" to 200, "data" to "{\"ok\":1}"), result["response"])
            // takeRequest returns the request the server recorded, so this checks that mapOf("a"
            // to 1) went out as the body {"a":1}.
            assertEquals("{\"a\":1}", server.takeRequest().body.readUtf8())
        }
    }

    @Test
    fun badStatusAndClosedPortAreServiceErrors() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
            val url = server.url("/sda").toString()
            assertEquals("ERROR_BAD_STATUS", errorCodeOf {
                SendRequestCoroutine.sendRequest(HttpMethod.GET, url, null, ApiClient())
            })
        }
        // ServerSocket(0) asks the OS for a free port, and use closes the socket at once, so a
        // connection to that port is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("ERROR_NETWORK_FAILURE", errorCodeOf {
            SendRequestCoroutine.sendRequest(HttpMethod.GET, "http://localhost:$closedPort/", null, ApiClient())
        })
        assertEquals("ERROR_BAD_URL", errorCodeOf {
            SendRequestCoroutine.sendRequest(HttpMethod.GET, "not a url", null, ApiClient())
        })
    }
}
