// ContinuationImpl and Result.value are internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.tracking.workers

import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * State object for a suspended doWork call; label and result carry doWork's progress between
 * resumptions.
 */
internal class VideoActionDoWorkContinuation(
    val worker: VideoActionTrackingWorker,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    /**
     * Stores the resumed value, unwrapped from Result, and re-enters doWork with this instance.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit tells doWork that it is being resumed, not called afresh.
        this.label = this.label or Int.MIN_VALUE
        return (worker::doWork).startCoroutineUninterceptedOrReturn(this)
    }
}
