// Stand-in for the SDK's ad servers (display ads, product ads, events), for the tests and the example only; not part
// of the SDK. An HTTPS MockWebServer on localhost serving stubs/ads.json and the placeholder media in stubs/media/.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.HttpsURLConnection

/**
 * `val server = AdServerStandIn.start()`; give `server.host` to the Builder's productAdsHost / displayAdsHost /
 * eventTrackingHost; `server.requests()` lists what arrived. Ads are picked by the request's ad units / page type;
 * an unknown client id gets 401, a missing required parameter 400, as a real server would answer.
 */
class AdServerStandIn private constructor() : AutoCloseable {
    private val server = MockWebServer()
    private val recorded = Collections.synchronizedList(mutableListOf<RecordedRequest>())
    private val data: JSONObject

    /** "localhost:<port>", the host to configure the SDK with. */
    val host: String get() = "localhost:${server.port}"

    /** "https://localhost:<port>/<path>". */
    fun url(path: String): String = "https://$host/${path.removePrefix("/")}"

    /** Every request received so far, in order. */
    fun requests(): List<RecordedRequest> = synchronized(recorded) { recorded.toList() }

    override fun close() = server.shutdown()

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate()).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                recorded.add(request)
                return try { answer(request) } catch (e: Exception) { json(500, JSONObject().put("error", e.toString())) }
            }
        }
        server.start()
        data = JSONObject(File(DIR, "ads.json").readText().replace("{{host}}", host))
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path == "/events" || path == "/aclick") return json(200, JSONObject())
        if (request.method == "GET" && path.startsWith("/media/")) {
            val file = File(DIR, path.removePrefix("/"))
            if (!file.isFile) return json(404, JSONObject().put("error", "not found"))
            val type = if (file.name.endsWith(".png")) "image/png" else "video/mp4"
            return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
        }
        // Query keys for the GETs, the JSON body for POST /sda/v1.
        val params: (String) -> String? = if (request.method == "POST") {
            val body = JSONObject(request.body.clone().readUtf8().ifEmpty { "{}" });
            { key -> if (body.has(key)) body.get(key).toString() else null }
        } else {
            { key -> url.queryParameter(key) }
        }
        val route = "${request.method} $path"
        val required = when (route) {
            "GET /v2/bsda" -> listOf("client_id", "cli_ubid", "pt", "au[]")
            "GET /v2/bsda/pt" -> listOf("client_id", "cli_ubid", "pt")
            "GET /sda", "POST /sda/v1" -> listOf("client_id", "cli_ubid", "page_type")
            else -> return json(404, JSONObject().put("error", "no such endpoint: $route"))
        }
        val missing = required.filter { params(it).isNullOrEmpty() }
        if (missing.isNotEmpty()) return json(400, JSONObject().put("error", "missing parameters: $missing"))
        val clients = data.getJSONArray("clients")
        if ((0 until clients.length()).none { clients.getString(it) == params("client_id") }) {
            return json(401, JSONObject().put("error", "unknown client_id"))
        }
        if (path == "/sda" || path == "/sda/v1") {
            val products = data.getJSONObject("products")
            val list = products.optJSONArray(params("page_type")!!) ?: products.getJSONArray("default")
            return json(200, JSONObject().put("products", take(list, params("pcnt"))))
        }
        val units = if (path == "/v2/bsda") url.queryParameterValues("au[]").filterNotNull()
        else data.getJSONObject("page_types").optJSONArray(params("pt")!!)?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: emptyList()
        val display = data.getJSONObject("display")
        val ads = JSONObject()
        units.filter { display.has(it) }.forEach { ads.put(it, take(display.getJSONArray(it), params("pcnt_au"))) }
        return json(200, JSONObject().put("ads", ads))
    }

    /** The first [count] entries (all of them when count is missing or not a number). */
    private fun take(list: JSONArray, count: String?): JSONArray {
        val n = count?.toIntOrNull() ?: list.length()
        return JSONArray().also { out -> (0 until minOf(n, list.length())).forEach { out.put(list.get(it)) } }
    }

    private fun json(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        private const val PASSWORD = "stand-in"
        private const val CERT_PROPERTY = "stubs.standin.certificate"

        /** stubs/ beside the working directory (the project root under Maven) or above it. */
        private val DIR: File by lazy {
            generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .map { File(it, "stubs") }.firstOrNull { File(it, "ads.json").isFile }
                ?: error("stubs/ads.json not found in or above ${System.getProperty("user.dir")}: run from the project root")
        }

        /** Starts a stand-in on a free localhost port; the JVM trusts its certificate before this returns. */
        @JvmStatic
        fun start(): AdServerStandIn = AdServerStandIn()

        /**
         * One certificate per JVM, kept as PEM in a system property so that every class loader (Robolectric makes
         * its own) reuses it and the trust store written for it stays right for every server.
         */
        @Synchronized
        private fun certificate(): HeldCertificate {
            System.getProperty(CERT_PROPERTY)?.let { return HeldCertificate.decode(it) }
            val cert = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("stand-in", cert.certificate)
            val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty(CERT_PROPERTY, cert.certificatePem() + cert.privateKeyPkcs8Pem())
            // java.net.URL loads (images, video) use this factory, which may have been made before the properties were set.
            HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate).build().sslSocketFactory())
            return cert
        }
    }
}
