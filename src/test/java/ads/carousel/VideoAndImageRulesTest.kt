/*
 * Exercises VideoPlayerManager and ImageAdLoader under Robolectric, recording every tracker
 * callback as a string in events so that each test can compare exact sequences. Playback is driven
 * by a java.lang.reflect.Proxy that implements ExoPlayer and reads its position from a var the
 * test moves. Coroutines run on the main looper, which the test advances by hand, so each poll
 * tick happens at a known point. events, scope and position are per-instance state, and JUnit
 * builds a new instance for each test.
 */
package ads.carousel

import testing.pollUntil
import ads.AdContent
import ads.ImageAd
import ads.VideoAd
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.events2.VideoEventListener
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Rules the video and image jobs rest on: progress/START/COMPLETE, per-cell mute, release, image formats.
 * Only plain http URLs here: an https call made before the stand-in sets the JVM trust store would fix the
 * default SSL setup without it and break the https tests that run later in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class VideoAndImageRulesTest {
    /**
     * Each tracker callback appends one line, in call order, so assertions compare the whole list
     * and catch duplicates as well as gaps.
     */
    private val events = mutableListOf<String>()
    /**
     * Joins the uclid and the action name or the seconds into one string, so a test can check both
     * what was reported and for which ad.
     */
    private val tracker = object : VideoEventListener {
        override fun setErrorCallback(callback: ErrorCallback?) = Unit
        override fun onEvent(uclid: String, position: Int, cliUbid: String) { events += "impression $uclid" }
        override fun onAction(uclid: String, cliUbid: String) { events += "click $uclid" }
        override fun onVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
            events += "${actionType.name} $uclid"
        }
        override fun onProgress(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) {
            events += "progress $videoViewSec/$videoDurationSec"
        }
    }
    /**
     * Jobs launched here run only when the test idles the main looper. SupervisorJob keeps one
     * failing child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Only its uclid "u-video" shows up in the recorded events.
     */
    private val video = VideoAd(1L, "au", 1, "", "", "u-video", "osmos_sdk/video/v1/v", AdContent("http://localhost:1/ad.mp4", 60, 100, "VIDEO"), null, "ubid")
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** An ExoPlayer whose position and duration the test sets (the stand-in clip is not decodable here). */
    private var position = 0L
    /**
     * equals and hashCode go by identity, so the proxy works as a key in exclusiveStates.
     * getCurrentPosition reads position on every call, and getDuration is fixed at 10 s.
     */
    private val fakePlayer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { self, m, args ->
        when (m.name) {
            "equals" -> self === args!![0]
            "hashCode" -> System.identityHashCode(self)
            "toString" -> "fakePlayer"
            "getCurrentPosition" -> position
            "getDuration" -> 10_000L
            else -> when (m.returnType) {
                // Primitive-returning methods must get a zero value, because a proxy that returns
                // null for a primitive return type throws NullPointerException on unboxing.
                java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; java.lang.Float.TYPE -> 0f
                else -> null
            }
        }
    } as ExoPlayer

    @Test
    fun progressIsReportedOncePerTickAndStartAndCompleteOnlyOnce() {
        val manager = VideoPlayerManager(scope, tracker)
        manager.activePlayers.add(fakePlayer)
        // Setup and the view turning visible both start the poll: only one may keep running.
        manager.launchPlaybackJob(video, "ubid", fakePlayer)
        // Both calls start a poll. If both kept running, each tick would add two progress lines,
        // and the single line below proves that only one does.
        manager.launchPlaybackJob(video, "ubid", fakePlayer)
        // idle() runs only the tasks already due, which here is the first tick at position 0.
        looper.idle()
        assertEquals(listOf("progress 0.0/10.0"), events)

        // 2000 of 10000 ms reports "progress 2.0/10.0", and START fires on that same tick, right
        // after the progress line.
        position = 2_000; looper.idleFor(Duration.ofMillis(500))
        // 9600 ms reports 9.0 rather than 9.6, so the reported seconds drop the fraction. COMPLETE
        // follows on that tick.
        position = 9_600; looper.idleFor(Duration.ofMillis(500))
        // A third tick at the same position repeats the progress line but not COMPLETE.
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(
            listOf("progress 0.0/10.0", "progress 2.0/10.0", "START u-video", "progress 9.0/10.0", "COMPLETE u-video", "progress 9.0/10.0"),
            events
        )
        // Looked up by the proxy itself, which works because of its identity equals and hashCode.
        val state = manager.exclusiveStates[fakePlayer]!!
        assertTrue(state.playerStartFired && state.completeFired)
        manager.releasePlayerResources(fakePlayer)
    }

    @Test
    fun eachCellsMuteButtonTogglesItsOwnIconAndReleaseWorksAgainForNewPlayers() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = VideoPlayerManager(scope, tracker)
        val first = manager.createSizedPlayerLayout(activity, video, 100, 60, "ubid-0", true)
        val second = manager.createSizedPlayerLayout(activity, video, 100, 60, "ubid-1", true)
        looper.idle()
        // Each cell holds its PlayerView at index 0 and its mute button at index 1. The icon is
        // read back through the shadow's createdFromResId.
        val button = { cell: FrameLayout -> cell.getChildAt(1) as ImageButton }
        val icon = { cell: FrameLayout -> shadowOf(button(cell).drawable).createdFromResId }

        // Clicking the first cell's button changes only that cell's icon. The second cell keeps
        // the muted icon, and exactly one UNMUTE is reported.
        button(first).performClick()
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, icon(first))
        assertEquals(android.R.drawable.ic_lock_silent_mode, icon(second))
        assertEquals(listOf("UNMUTE u-video"), events)

        // Releasing once must not stop release from working later. The player of a layout built
        // afterwards is cleared by the second safeRelease.
        manager.safeRelease()
        val later = manager.createSizedPlayerLayout(activity, video, 100, 60, "ubid-2", true)
        val laterView = later.getChildAt(0) as PlayerView
        // The player is attached asynchronously, so the looper is stepped until it appears.
        pollUntil(step = looper::idle) { laterView.player != null }
        assertTrue(laterView.player != null)
        manager.safeRelease()
        assertNull("a player created after the first release is released too", laterView.player)
    }

    @Test
    fun aPlayerPausedForAnotherViewStaysPausedWhenItScrollsBackIntoView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = VideoPlayerManager(scope, tracker)
        val playing = mutableSetOf<String>()
        // play and pause edit the shared playing set, and isPlaying and getPlayWhenReady read it,
        // so each proxy's state stays visible to the test.
        fun player(name: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { self, m, args ->
            when (m.name) {
                "equals" -> self === args!![0]
                "hashCode" -> System.identityHashCode(self)
                "isPlaying", "getPlayWhenReady" -> name in playing
                "play" -> { playing += name; null }
                "pause" -> { playing -= name; null }
                else -> null
            }
        } as ExoPlayer
        val (a, b) = PlayerView(activity) to PlayerView(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(a, 100, 60); addView(b, 100, 60) })
        looper.idle()
        manager.playerViews[a] = player("a")
        manager.playerViews[b] = player("b")
        // Only view a gets a scroll listener. b is driven only through playExclusively.
        manager.attachScrollListener(a, manager.playerViews[a]!!)
        // Changing visibility alone fires no scroll callback here, so the hidden
        // dispatchOnScrollChanged is called by reflection after each change.
        val scroll = { visibility: Int ->
            a.visibility = visibility
            ReflectionHelpers.callInstanceMethod<Unit>(a.viewTreeObserver, "dispatchOnScrollChanged")
        }

        playing += "a"
        // After hiding and showing again, a ends up playing, so a player that was playing before
        // it was scrolled out is resumed.
        scroll(View.VISIBLE); scroll(View.INVISIBLE); scroll(View.VISIBLE)
        assertEquals(setOf("a"), playing)
        manager.playExclusively(b)
        // a was paused by playExclusively(b), not by scrolling, so showing it again must leave it
        // paused.
        scroll(View.INVISIBLE); scroll(View.VISIBLE)
        assertEquals(setOf("b"), playing)
    }

    @Test
    fun svgReportsUnsupportedImageFormatAndAnUnreachableImageANetworkFailure() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val codes = mutableListOf<String>()
        val loader = ImageAdLoader(scope, tracker).apply {
            // Codes are added under a lock because the two loads may call back from other threads.
            errorCallback = object : ErrorCallback {
                override fun onError(errorCode: String, errorMessage: String, error: Throwable?) {
                    synchronized(codes) { codes += errorCode }
                }
            }
        }
        val image = { url: String -> ImageAd(1L, "au", 1, "", "", "u-img", "osmos_sdk/image/v1/i", AdContent(url, 60, 100, "IMAGE"), null, "ubid") }
        val view = ImageView(activity)
        loader.loadImageAd(image("http://localhost/ad.svg"), view, "ubid", false, null)
        loader.loadImageAd(image("http://localhost:1/ad.png"), view, "ubid", false, null)
        pollUntil(step = looper::idle) { synchronized(codes) { codes.size } >= 2 }
        // The two loads run at once, so the codes are compared in sorted order.
        assertEquals(listOf("ERROR_NETWORK_FAILURE", "ERROR_UNSUPPORTED_IMAGE_FORMAT"), synchronized(codes) { codes.sorted() })
        // Neither failed load may report an impression.
        assertFalse(events.any { it.startsWith("impression") })
    }
}
