/*
 * Builds a deferred POST whose parameters travel only in the query string. Each entry is rendered
 * by QueryEncoder, and the entries are joined with '&'.
 */
package app.upload

import app.ad.parsing.HttpMethod
import app.tag.QueryEncoder
import app.tag.SendRequestCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 파라미터를 쿼리 문자열로 붙인 URL에 POST 요청을 보내는 suspend lambda를 만든다
 */
fun postWithParamsLambda(
    url: String,
    params: Map<String, Any>,
    eventTracker: EventTracker
): suspend () -> Any? = {
    val urlWithParams = url + '?' + params.entries.joinToString("&", transform = QueryEncoder)
    
    withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher with no body params, through the tracker's session, and
        // returns the result of sendRequest.
        SendRequestCoroutine.sendRequest(
            method = HttpMethod.POST,
            url = urlWithParams,
            params = null,
            apiClient = eventTracker.session
        )
    }
}
