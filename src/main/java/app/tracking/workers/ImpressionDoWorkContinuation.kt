// ContinuationImpl and Result.value are internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.tracking.workers

import app.events.ImpressionData
import com.ai.osmos.tracking.tracker.workers.ImpressionTrackingWorker
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * State object for a suspended doWork call; it also holds a worker and the parsed impression data
 * so doWork can read them again after resuming.
 */
internal class ImpressionDoWorkContinuation(
    val worker: ImpressionTrackingWorker,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * Kept apart from worker; doWork fills it in before suspending.
     */
    var savedWorker: ImpressionTrackingWorker? = null

    var impressionData: ImpressionData? = null

    var result: Any? = null
    var label: Int = 0

    /**
     * Stores the resumed value, unwrapped from Result, and re-enters doWork with this same
     * instance.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit tells doWork that it is being resumed, not called afresh.
        this.label = this.label or Int.MIN_VALUE
        return (worker::doWork).startCoroutineUninterceptedOrReturn(this)
    }
}
