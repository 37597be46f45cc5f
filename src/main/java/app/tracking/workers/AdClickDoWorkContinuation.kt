// ContinuationImpl and Result.value are internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.tracking.workers

import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * State object for a suspended doWork call; doWork reads and writes label and result on it, so it
 * must be the same instance across every resumption.
 */
internal class AdClickDoWorkContinuation(
    val worker: AdClickTrackingWorker,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    /**
     * Stores the resumed value, unwrapped from Result, into result, then re-enters doWork with
     * this object so doWork picks up where it stopped.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit tells doWork that it is being resumed, not called afresh.
        this.label = this.label or Int.MIN_VALUE
        return (worker::doWork).startCoroutineUninterceptedOrReturn(this)
    }
}
