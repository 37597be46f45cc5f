package testing

import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf

/**
 * Calls [step] every 20 ms until [done] holds, for at most [millis]; returns whether it held. The tests and the
 * example wait with this, never with a bare fixed sleep.
 */
fun pollUntil(millis: Long = 10_000, step: () -> Unit = {}, done: () -> Boolean): Boolean {
    // Wall-clock deadline; the last step and done check may end a little after it.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        step()
        if (done()) return true
        // step runs before each done check, so done always sees the effect of the latest step.
        Thread.sleep(20)
    }
    // A timeout is reported only by this false, never by an exception.
    return false
}

/** Runs Robolectric's paused main looper. */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper and lets queued WorkManager work run, its network constraint and delay met as on a device. */
fun idleLooperAndQueuedWork(context: Context) {
    idleMainLooper()
    // Only ENQUEUED work is driven; the test driver is null unless the test WorkManager was
    // initialised first.
    WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(it.id); setInitialDelayMet(it.id) }
    }
}
