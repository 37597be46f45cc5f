/*
 * Builds OkHttp requests and the result maps that SendRequestCoroutine returns, and holds one
 * lazily created OkHttpClient per instance. buildRequest turns a URL, method name and parameter
 * map into a Request. The caller runs that Request through getClient() and passes the status code
 * and body to buildResultMap.
 */
package app.tag

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// ════════════════════════════════════════════════════════════
// API CLIENT - Gerenciamento de configuração HTTP
// ════════════════════════════════════════════════════════════

class ApiClient {

    companion object {
        // Headers e media types
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Created on first use, then reused by every request made through this instance; connecting
     * may take up to 10 seconds, and reads and writes up to 30 each.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10_000L, TimeUnit.MILLISECONDS)
            .readTimeout(30_000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30_000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun getClient(): OkHttpClient = httpClient


    fun buildRequest(
        url: String,
        method: String,
        params: Map<String, Any>?
    ): Request {
        val builder = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")

        // Case is ignored, so "post" also works; GET leaves params unused, and any method other
        // than GET or POST throws.
        when (method.uppercase()) {
            "GET" -> {
                builder.get()
            }
            "POST" -> {
                val body = if (params.isNullOrEmpty()) {
                    "{}".toRequestBody(JSON_MEDIA_TYPE)
                } else {
                    JSONObject(params).toString().toRequestBody(JSON_MEDIA_TYPE)
                }
                builder.post(body)
            }
            else -> {
                throw IllegalArgumentException("Unsupported HTTP method: $method")
            }
        }

        return builder.build()
    }


    fun buildResultMap(
        status: Int,
        rawData: String
    ): Map<String, Any> {
        // error holds JSONObject.NULL so the key stays present as a JSON null.
        return mapOf(
            "status" to true,
            "response" to mapOf(
                "code" to status,
                "data" to rawData
            ),
            "error" to JSONObject.NULL
        )
    }

}
