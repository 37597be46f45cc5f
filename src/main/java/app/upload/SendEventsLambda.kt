package app.upload

import com.ai.osmos.utils.error.ErrorCallback

/**
 * /events 엔드포인트로 요청을 보내는 suspend lambda를 만든다
 */
fun sendEventsLambda(
    eventTracker: EventTracker,
    eventParam: Map<String, Any?>,
    errorCallback: ErrorCallback?
): suspend () -> Any? = {
    val requestUrl = eventTracker.config.baseUrl + "/events"
    EventTracker.dispatch(eventTracker, requestUrl, eventParam, errorCallback)
}
