package app.tracking

import testing.pollUntil
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.events2.WorkManagerTracker
import com.ai.osmos.core.AdConfig
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AdServerStandIn
import java.util.Collections
import java.util.UUID

/** The views' tracker: WorkManagerTracker.create(...) as the providers build it, fed as the views feed it. */
@RunWith(RobolectricTestRunner::class)
class QueuedTrackingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: AdServerStandIn

    @Before
    fun start() { server = AdServerStandIn.start() }

    @After
    fun stop() {
        server.close()
        WorkManagerImpl.setDelegate(null) // the next test starts without WorkManager
    }

    /**
     * The host parameter lets a test append a path prefix such as "/down", which makes every send
     * get a 404. The SupervisorJob keeps one failing child coroutine from cancelling the others in
     * the scope. The "10001" passed here is what the requests carry as client_id.
     */
    private fun tracker(host: String = server.host) = WorkManagerTracker.create(context, CoroutineScope(SupervisorJob()),
        AdConfig("10001", false, "https://$host", "https://$host", "https://$host"))

    /**
     * SynchronousExecutor runs each worker on the calling thread, so a worker that the driver
     * releases has finished before the driver call returns.
     */
    private fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(context,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /** Lets queued work run (network and back-off delay met), up to 10 s, until [done]. */
    private fun runWork(tags: List<String>, done: (List<WorkInfo>) -> Boolean): List<WorkInfo> {
        // Each round reads the WorkInfos for every tag and returns them once done holds or the 10
        // s deadline passes. The result on timeout is still the last state, so the assertions show
        // what actually happened. Work that is still ENQUEUED gets its constraints met, and its
        // initial delay met if it has one, then the main looper idles, and the loop sleeps 20 ms
        // before polling again.
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val released = mutableSetOf<UUID>()
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val infos = tags.flatMap { WorkManager.getInstance(context).getWorkInfosByTag(it).get() }
            if (done(infos) || System.currentTimeMillis() > deadline) return infos
            // released.add returns false for an id seen before, so each work request is released
            // only once, even if it stays ENQUEUED across several rounds.
            infos.filter { it.state == WorkInfo.State.ENQUEUED && released.add(it.id) }.forEach {
                driver.setAllConstraintsMet(it.id)
                if (it.initialDelayMillis > 0) driver.setInitialDelayMet(it.id)
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun waitFor(done: () -> Boolean) {
        pollUntil(done = done)
    }

    /**
     * queryParameter decodes the value and gives null when the key is absent, which lets
     * assertions check that a parameter is missing.
     */
    private fun RecordedRequest.query(key: String) = requestUrl!!.queryParameter(key)

    @Test
    fun impressionAndClickArriveThroughTheirWorkers() {
        initWorkManager()
        val tracker = tracker()
        tracker.trackImpression("uclid-1", "ubid-1")
        tracker.trackClick("uclid-2", "ubid-1")

        // Done means two WorkInfos, one per tag, and both in a finished state (succeeded, failed
        // or cancelled).
        val infos = runWork(listOf("impression_tracking", "ad_click_tracking")) { it.size == 2 && it.all { i -> i.state.isFinished } }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), infos.map { it.state })
        val byPath = server.requests().associateBy { it.requestUrl!!.encodedPath }
        assertEquals(setOf("/events", "/aclick"), byPath.keys)
        // The impression goes out with position "1", although trackImpression is called without a
        // position.
        assertEquals(listOf("funnel_impression", "uclid-1", "1", "10001"),
            listOf("event_name", "uclid", "position", "client_id").map { byPath.getValue("/events").query(it) })
        assertEquals("uclid-2", byPath.getValue("/aclick").query("uclid"))
    }

    @Test
    fun failingSendsAreRetriedWithBackOffUntilTheLimit() {
        initWorkManager()
        // Every send gets a bad status (404 under an unknown path prefix).
        val tracker = tracker("${server.host}/down")
        tracker.onVideoAction("uclid-1", "ubid-1", VideoActionType.START, 0f)
        tracker.onProgress("uclid-1", "ubid-1", 5f, 30f)

        val tags = listOf("video_action_tracking", "video_progress_tracking")
        // Six WorkInfos means two tags times three attempts, because each retry shows up as its
        // own work request with its own initial delay.
        val infos = runWork(tags) { it.size == 6 && it.all { i -> i.state.isFinished } }
        tags.forEach { tag ->
            val runs = infos.filter { tag in it.tags }.sortedBy { it.initialDelayMillis }
            // Three attempts (max_retries 3), 2 s and 4 s apart, each a failure; the last one gives up.
            assertEquals(listOf(0L, 2000L, 4000L), runs.map { it.initialDelayMillis })
            assertEquals(List(3) { WorkInfo.State.FAILED }, runs.map { it.state })
            // attempt_count counts from zero, so the third and last attempt reports 2.
            assertEquals(2, runs.last().outputData.getInt("attempt_count", -1))
        }
        // Retries keep the tracker's host and client id.
        val sent = server.requests()
        assertEquals(6, sent.size)
        assertEquals(setOf("/down/events" to "10001"), sent.map { it.requestUrl!!.encodedPath to it.query("client_id") }.toSet())
        // Only the video action requests carry action_type; mapNotNull drops the progress
        // requests, which leaves the three attempts of the START action.
        assertEquals(listOf("start", "start", "start"), sent.mapNotNull { it.query("action_type") })
    }

    @Test
    fun withoutWorkManagerTheCoroutineFallbackSendsAtOnce() {
        // Synchronized because the callback can run on coroutine threads while the test thread
        // reads the list.
        val codes = Collections.synchronizedList(mutableListOf<String>())
        val callback = object : ErrorCallback {
            override fun onError(errorCode: String, errorMessage: String, error: Throwable?) { codes += errorCode }
        }
        val tracker = tracker().apply { setErrorCallback(callback) }
        tracker.onProgress("uclid-1", "ubid-1", 5f, 30f)
        waitFor { server.requests().isNotEmpty() }
        assertEquals("funnel_video_progress", server.requests().single().query("event_name"))
        // This test never calls initWorkManager, so the tracker reports ERROR_UNKNOWN once and
        // still sends the event through its coroutine path.
        assertEquals(listOf("ERROR_UNKNOWN"), codes.toList()) // WorkManager not available, reported once

        // A failed send on the fallback reaches the view's callback too.
        val failing = tracker("${server.host}/down").apply { setErrorCallback(callback) }
        failing.trackClick("uclid-2", "ubid-1")
        // Three codes are expected: the first tracker's ERROR_UNKNOWN, then the second tracker's
        // own ERROR_UNKNOWN, then ERROR_BAD_STATUS from the 404 under "/down".
        waitFor { codes.size == 3 }
        assertEquals(listOf("ERROR_UNKNOWN", "ERROR_UNKNOWN", "ERROR_BAD_STATUS"), codes.toList())
    }
}
