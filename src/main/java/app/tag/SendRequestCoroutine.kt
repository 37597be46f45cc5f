/*
 * Runs one HTTP call on the IO dispatcher and turns its outcome into either a result map or a
 * ServiceException. It logs only after FlagHolder reports initialization. It builds the request
 * through ApiClient.buildRequest, executes it with the instance's shared client, and passes the
 * status and body to buildResultMap. Every failure path ends as a ServiceException carrying an
 * error code string.
 */
package app.tag

import android.util.Log
import app.ad.parsing.HttpMethod
import app.state.FlagHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ads.errors.ServiceException
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException

// ════════════════════════════════════════════════════════════
// SEND REQUEST COROUTINE - Orquestração de alto nível
// ════════════════════════════════════════════════════════════

object SendRequestCoroutine {
    suspend fun sendRequest(
        method: HttpMethod,
        url: String,
        params: Map<String, Any>?,
        apiClient: ApiClient
    ): Map<String, Any> = withContext(Dispatchers.IO) {
        // The call blocks in execute(), so it runs on the IO dispatcher: a host may call a fetch from Main.
        try {
            // 1) Logs de request (apenas se SDK estiver inicializado)
            if (FlagHolder.initialized) Log.d("ADBRIDGE","🌐 HTTP ${method.value}: $url")

            if (params != null) {
                val bodyMessage = "📦 BODY: ${JSONObject(params)}"
                if (FlagHolder.initialized) Log.d("ADBRIDGE", bodyMessage)
            }

            // 2) Construir request
            val request = apiClient.buildRequest(url, method.value, params)

            // 3) Executar e tratar com "use {}" (fecha o response)
            apiClient.getClient().newCall(request).execute().use { response ->
                val status = response.code
                // A missing body becomes an empty string; the body is read once here and reused
                // for the log, the error text and the result.
                val raw    = response.body?.string() ?: ""

                val noBodyCodes = setOf(204, 205, 304)

                // Log resposta (apenas se SDK estiver inicializado)
                if (FlagHolder.initialized) {
                    Log.d("ADBRIDGE","📡 RESPONSE $status: ${raw.take(200)}${if (raw.length > 200) "..." else ""}")
                }

                // 4) Status não-ok → lança ServiceException
                if (!response.isSuccessful) {
                    // An error reply with no body falls back to the status and reason, e.g. "HTTP
                    // 500: Internal Server Error".
                    val bodyText = if (raw.isNotEmpty()) raw else "HTTP $status: ${response.message}"
                    throw ServiceException("ERROR_BAD_STATUS", bodyText, null)
                }

                // 5) Montar resultado padronizado
                if (status in noBodyCodes || raw.isEmpty()) {
                    // A 204 or 205 reply, or any empty body, yields an empty string as data.
                    apiClient.buildResultMap(status, rawData = "")
                } else {
                    apiClient.buildResultMap(status, raw)
                }
            }
        } catch (e: MalformedURLException) {
            throw ServiceException("ERROR_BAD_URL", e.message ?: "Invalid or malformed URL", e)
        } catch (e: SocketTimeoutException) {
            // This catch must come before the IOException catch, since a socket timeout is an
            // IOException and would otherwise be reported as a network failure.
            throw ServiceException("ERROR_TIMEOUT", e.message ?: "Request timeout", e)
        } catch (e: IOException) {
            throw ServiceException("ERROR_NETWORK_FAILURE", e.message ?: "Network connection failed", e)
        } catch (e: IllegalArgumentException) {
            // Reached, for example, when Request.Builder rejects the URL string or buildRequest
            // gets an unsupported method.
            throw ServiceException("ERROR_BAD_URL", e.message ?: "Invalid or malformed URL", e)
        } catch (e: JSONException) {
            throw ServiceException("ERROR_INVALID_REQUEST", e.message ?: "Invalid request format or missing parameters", e)
        }   catch (e: ServiceException) {
                // Lets existing ServiceExceptions through unchanged, so the generic Exception
                // catch below does not rewrap them as ERROR_UNKNOWN.
                throw e                           // relança sem alterar
        } catch (e: Exception) {
                throw ServiceException("ERROR_UNKNOWN", e.message ?: "Unknown error occurred", e)
            }
        }
    }
