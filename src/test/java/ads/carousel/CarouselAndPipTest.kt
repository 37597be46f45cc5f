/*
 * Drives the carousel, multi-ad carousel and PIP views end to end under Robolectric. Each test
 * fetches an ad map from a local HTTP server, shows it in a fresh activity, and then idles the
 * main looper until views appear or tracking requests reach the server. Impressions are checked on
 * /events and clicks on /aclick, matched by the ad's uclid. Every ErrorCallback message is
 * collected in errors, so a timeout can report it and the last test can assert on it. The server
 * starts before each test and closes after it, so no request log carries over from one test to the
 * next.
 */
package ads.carousel

import testing.pollUntil
import testing.idleMainLooper
import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import ads.CarouselAd
import ads.CarouselAdElementsWrapper
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.ads.views.PIPAdView
import com.ai.osmos.ads.views.managers.CarouselAdSettings
import com.ai.osmos.ads.views.managers.MultiAdCarouselSettings
import com.ai.osmos.ads.views.managers.PIPAdSettings
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AdServerStandIn

/**
 * The carousel, multi-ad carousel and PIP jobs as a host app calls them: fetch through the renderer,
 * OsmosSDK...build() -> view manager -> showAd(activity, adMap, settings), against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class CarouselAndPipTest {
    /**
     * A new server for each test; arrived() searches its recorded requests.
     */
    private lateinit var server: AdServerStandIn
    private lateinit var sdk: OsmosSDK
    private lateinit var activity: Activity
    private val errors = mutableListOf<String>()
    private val onError = object : ErrorCallback {
        override fun onError(errorCode: String, errorMessage: String, error: Throwable?) {
            // The lock on errors keeps appends from whichever thread calls the callback from
            // interleaving.
            synchronized(errors) { errors += "$errorCode $errorMessage" }
        }
    }

    @Before
    fun start() {
        server = AdServerStandIn.start()
        // All three hosts point at the one server, so ad fetches, events and clicks all land in a
        // single request log.
        sdk = OsmosSDK.clientId("10001").productAdsHost(server.host).displayAdsHost(server.host)
            .eventTrackingHost(server.host).build()
        // setup() takes the activity through create, start and resume, so setContentView and the
        // window's decor view are usable.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() = server.close()

    private fun waitFor(what: String, done: () -> Boolean) {
        // pollUntil runs idleMainLooper between checks of done; on a timeout the failure message
        // includes any collected errors, so a render failure reported to the callback shows up in
        // the output.
        if (!pollUntil(step = ::idleMainLooper, done = done)) throw AssertionError("timed out waiting for $what; errors: $errors")
    }

    private fun show(view: View?): View {
        assertNotNull("showAd returned no view; errors: $errors", view)
        // The view is wrapped as the activity's content so that it is attached and laid out;
        // idling the main looper then runs the work posted by showAd before the test inspects
        // anything.
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        shadowOf(Looper.getMainLooper()).idle()
        return view!!
    }

    private fun arrived(path: String, uclid: String, also: String = "") = server.requests().any {
        // The path must match exactly, while uclid and also may appear anywhere in the URL plus
        // body; also defaults to "", which always matches. Reading a clone leaves the recorded
        // body readable for later calls.
        it.requestUrl!!.encodedPath == path && (it.requestUrl.toString() + it.body.clone().readUtf8()).let { s -> uclid in s && also in s }
    }

    /**
     * Lists the view and all of its descendants depth-first, parent before children.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    @Test
    fun carouselShowsItsCardsAndReportsImpressionAndCardClick() = runBlocking {
        val ad = sdk.adRenderer().fetchCarouselAdWithAu("ubid-1", "home", "carousel")
        val clicks = mutableListOf<String>()
        // Listeners are set as a host does, right after showAd (the render reads them when it runs).
        val view = sdk.carouselAdView().showAd(activity, ad, CarouselAdSettings(width = 300, height = 200, errorCallback = onError))
        (view as com.ai.osmos.ads.views.CarouselAdView).setAdItemClickListener { _, _, url -> clicks += url }
        show(view)

        // Cards are bound asynchronously, so this waits until the list has laid-out children.
        waitFor("the carousel list") { view.all<RecyclerView>().any { it.childCount > 0 } }
        val list = view.all<RecyclerView>().single()
        // The served carousel ad carries two cards.
        assertEquals(2, list.adapter!!.itemCount)
        // ImageButton extends ImageView, so buttons are excluded and only a card image with a
        // loaded drawable counts.
        waitFor("the first card's image") { list.all<ImageView>().any { it !is ImageButton && it.drawable != null } }
        waitFor("the carousel impression") { arrived("/events", "u-carousel") }

        // Tapping the first card must send one /aclick with the carousel's uclid and hand the
        // listener exactly that card's URL.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the card click") { arrived("/aclick", "u-carousel") }
        assertEquals(listOf("https://example.com/card-1"), clicks)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun carouselWithoutSizeHintsStaysWithinTheScreenBoundOnADenseScreen() = runBlocking {
        // No width/height hints: the cards and, with no card to take a height from, the list keep
        // within 80 % of the screen (density 2 here), not twice that.
        val metrics = activity.resources.displayMetrics
        // The cast is needed so that the ad can be copied without its elements further down.
        val ad = sdk.adRenderer().fetchCarouselAdWithAu("ubid-1", "home", "carousel")["ad"] as CarouselAd
        val view = show(sdk.carouselAdView().showAd(activity, mapOf("ad" to ad), CarouselAdSettings(errorCallback = onError)))
        waitFor("the carousel list") { view.all<RecyclerView>().any { it.childCount > 0 } }
        // The card is the first child of the holder's item view.
        val card = (view.all<RecyclerView>().single().findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup).getChildAt(0)
        assertTrue("card ${card.layoutParams.width} px", card.layoutParams.width <= metrics.widthPixels * 0.8f)

        // With an empty element list there is no card to take a height from, so the list's height
        // must come from the screen bound.
        val noCards = mapOf("ad" to ad.copy(elements = CarouselAdElementsWrapper(arrayListOf())))
        val empty = show(sdk.carouselAdView().showAd(activity, noCards, CarouselAdSettings(errorCallback = onError)))
        waitFor("the empty list") { empty.all<RecyclerView>().isNotEmpty() }
        // The layout parameters are checked rather than a measured size.
        val height = empty.all<RecyclerView>().single().layoutParams.height
        assertTrue("list $height px", height <= metrics.heightPixels * 0.8f)
    }

    @Test
    fun multiAdCarouselTracksEachAdUnderItsOwnUclid() = runBlocking {
        val ad = sdk.adRenderer().fetchMultiAdCarouselWithAu("ubid-1", "home", "multi_ad", 2)
        val clicks = mutableListOf<Map<String, Any?>>()
        val view = sdk.multiAdCarouselView().showAd(activity, ad, MultiAdCarouselSettings(width = 120, height = 100, errorCallback = onError))
        (view as com.ai.osmos.ads.views.MultiAdCarouselView).setAdClickListener { clicks += it }
        show(view)

        // Waits until both items are bound.
        waitFor("both items") { view.all<RecyclerView>().any { it.childCount == 2 } }
        val list = view.all<RecyclerView>().single()
        // Exactly one of the two items is a video and gets a player.
        assertEquals(1, list.all<PlayerView>().size)
        waitFor("the image item's impression") { arrived("/events", "u-multi-1") }
        // Each item's impression carries its own uclid, not the carousel's.
        waitFor("the video item's impression") { arrived("/events", "u-multi-2") }

        // The image view takes the tap itself; the host's click listener must still get it.
        list.all<ImageView>().first { it !is ImageButton }.performClick()
        waitFor("the image item's click") { arrived("/aclick", "u-multi-1") }
        // The host listener gets one click, and its map names the image item's uclid.
        assertEquals(1, clicks.size)
        assertTrue(clicks[0].toString(), clicks[0].toString().contains("u-multi-1"))
    }

    @Test
    fun pipShowsAFloatingPlayerOverTheActivityAndCloseRemovesIt() = runBlocking {
        val ad = sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "video", "banner_video")
        val decor = activity.window.decorView as ViewGroup
        sdk.pipAdView().showAd(activity, ad, PIPAdSettings(width = 200, height = 120, errorCallback = onError))

        // Waits until the PIP window exists and its PlayerView has a player attached.
        waitFor("the PIP player") { decor.all<InAppPIPView>().any { pip -> pip.all<PlayerView>().any { it.player != null } } }
        val pip = decor.all<InAppPIPView>().single()
        val player = pip.all<PlayerView>().single().player!!
        assertEquals(server.url("media/ad.mp4"), player.currentMediaItem!!.localConfiguration!!.uri.toString())

        // Dragging moves the window by the finger's travel, and never past the parent's edges.
        val parent = pip.parent as View
        // Sends DOWN at (10,10), then MOVE and UP at (10+dx, 10+dy), so the finger travels exactly
        // dx, dy. For example, drag(30f, 20f) moves from (10,10) to (40,30).
        fun drag(dx: Float, dy: Float) = listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
            .forEach { (action, f) -> pip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + f * dx, 10 + f * dy, 0)) }
        val (x0, y0) = pip.x to pip.y
        drag(30f, 20f)
        assertEquals(listOf(x0 + 30, y0 + 20), listOf(pip.x, pip.y))
        drag(5000f, 5000f)
        // A drag far past the edge clamps the window to parent size minus window size, i.e. flush
        // with the right and bottom edges.
        assertEquals(listOf((parent.width - pip.width).toFloat(), (parent.height - pip.height).toFloat()), listOf(pip.x, pip.y))
        drag(-9000f, -9000f)
        // A drag far past the other edge clamps it at the origin.
        assertEquals(listOf(0f, 0f), listOf(pip.x, pip.y))

        // Mute toggles the volume (the ad starts muted) and reports the action.
        pip.muteButton.performClick()
        // The first tap unmutes, raising the volume from 0 to 1.
        assertEquals(1f, player.volume)
        // The unmute is reported on /events with the banner's uclid and the word "unmute".
        waitFor("the unmute action") { arrived("/events", "u-banner-video", "unmute") }
        pip.muteButton.performClick()
        assertEquals(0f, player.volume)

        pip.closeButton.performClick()
        // Removal is posted, so the looper must run before the decor view is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(decor.all<InAppPIPView>().isEmpty())
        // Closing both detaches the window and releases the player.
        assertTrue((player as ExoPlayer).isReleased)
    }

    @Test
    fun showingThePipAgainReplacesTheEarlierWindow() = runBlocking {
        val ad = sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "video", "banner_video")
        val decor = activity.window.decorView as ViewGroup
        // The cast is needed to call loadAd directly for a second load.
        val view = sdk.pipAdView().showAd(activity, ad, PIPAdSettings(width = 200, height = 120, errorCallback = onError)) as PIPAdView
        waitFor("the PIP window") { decor.all<InAppPIPView>().isNotEmpty() }
        val first = decor.all<InAppPIPView>().single()

        view.loadAd(ad, activity)
        waitFor("the second PIP window") { decor.all<InAppPIPView>().any { it !== first } }
        // The new window replaces the earlier one instead of stacking on top of it.
        assertEquals(1, decor.all<InAppPIPView>().size)
    }

    @Test
    fun adMapsTheViewsCannotShowGiveThePlaceholderOrAnError() = runBlocking {
        // A carousel fetch whose ad has no cards gives an image ad: the view shows its (empty) placeholder, no list.
        val noCards = sdk.adRenderer().fetchCarouselAdWithAu("ubid-1", "home", "banner_image")
        val carousel = show(sdk.carouselAdView().showAd(activity, noCards, CarouselAdSettings(width = 300, height = 200, errorCallback = onError)))
        // The placeholder is the only child, and no list is built.
        waitFor("the carousel placeholder") { (carousel as ViewGroup).childCount == 1 }
        assertTrue(carousel.all<RecyclerView>().isEmpty())

        // PIP of an ad that is not a video: placeholder only, no window over the activity.
        val decor = activity.window.decorView as ViewGroup
        val image = sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "home", "banner_image")
        val pipView = sdk.pipAdView().showAd(activity, image, PIPAdSettings(width = 200, height = 120, errorCallback = onError)) as ViewGroup
        waitFor("the PIP placeholder") { pipView.childCount == 1 }
        assertTrue(decor.all<InAppPIPView>().isEmpty())
        // Falling back to a placeholder is not an error: nothing has reached the callback by this
        // point.
        assertEquals(emptyList<String>(), errors)

        // A video ad whose media is not a video reports to the ErrorCallback.
        val video = sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "video", "banner_video")["ad"] as ads.VideoAd
        // Same video ad, but its media URL points at an image file.
        val notVideo = mapOf("ad" to video.copy(elements = video.elements.copy(value = server.url("media/ad.png"))))
        sdk.pipAdView().showAd(activity, notVideo, PIPAdSettings(width = 200, height = 120, errorCallback = onError))
        waitFor("the format error") { errors.isNotEmpty() }
        // Every reported error is the unsupported-video-format code, and no PIP window was added.
        assertTrue(errors.toString(), errors.all { it.startsWith("ERROR_UNSUPPORTED_VIDEO_FORMAT") })
        assertFalse(decor.all<InAppPIPView>().any())
    }
}
