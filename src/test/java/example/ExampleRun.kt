package example

import testing.pollUntil
import testing.idleLooperAndQueuedWork
import android.content.Intent
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.core.OsmosSDK
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AdServerStandIn

/**
 * Starts the example: the stand-in ad server, then ExampleActivity under Robolectric against it; prints what the
 * activity fetched and showed, and the requests the stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // use closes the server even when the assertion below fails.
        AdServerStandIn.start().use { server ->
            // WorkManager is the host app's to initialise; in a real app its manifest does it.
            WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java).putExtra("host", server.host)
            // setup() runs onCreate, which builds the global instance and starts the fetches.
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            // Runs the main looper and the queued tracking work (its network constraint met) until the ads are shown
            // and both impressions have reached the stand-in, for at most 20 s.
            val app = RuntimeEnvironment.getApplication()
            // The result is not checked here; the assertion on done below reports a timeout, while
            // missing events only show in the printed requests.
            pollUntil(20_000, step = { idleLooperAndQueuedWork(app) }) {
                activity.done && server.requests().count { it.requestUrl!!.encodedPath == "/events" } >= 2
            }
            activity.log.forEach { println("example: $it") }
            server.requests().forEach { println("stand-in received: ${it.method} ${it.requestUrl}") }
            // Shut down before asserting so that a failed run does not leave the global instance
            // for the next test.
            OsmosSDK.shutdown()
            assertTrue("the example did not finish", activity.done)
        }
    }
}
