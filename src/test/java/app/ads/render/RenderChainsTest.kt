package app.ads.render

import testing.pollUntil
import testing.idleLooperAndQueuedWork
import ads.AdContent
import ads.CarouselAdElement
import ads.ImageAd
import ads.MediaElement
import ads.PdaAd
import ads.PdaAdElement
import ads.VideoAd
import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.ads.views.BannerAdView
import app.view.AdViewFactory
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.ads.views.PDAAdVerticalView
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.ads.views.managers.PDAAdSettings
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.enums.NativeAdStyle
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.AdServerStandIn
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * The render chains behind the interstitial, video and PDA jobs, as a host app starts them:
 * OsmosSDK...build() -> manager.showAd(activity, adMap, settings) -> view.loadAd -> render tasks ->
 * popup / player / PDA hero on screen, and the events they hand to the tracker reaching the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class RenderChainsTest {
    private lateinit var server: AdServerStandIn
    private lateinit var sdk: OsmosSDK
    private lateinit var activity: Activity
    private val errors = mutableListOf<String>()
    private val onError = object : ErrorCallback {
        override fun onError(errorCode: String, errorMessage: String, error: Throwable?) {
            // Error callbacks can arrive off the main thread, so errors is guarded by a lock.
            synchronized(errors) { errors += errorCode }
        }
    }

    @Before
    fun start() {
        server = AdServerStandIn.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // WorkManager is the host app's to initialise (its manifest does it in a real app).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // WorkManager is initialised with a SynchronousExecutor before the SDK is built, so queued
        // tracking work runs on the calling thread when idled.
        sdk = OsmosSDK.clientId("10001").productAdsHost(server.host).displayAdsHost(server.host)
            .eventTrackingHost(server.host).build()
    }

    @After
    fun stop() {
        server.close()
        // Clears the test WorkManager so the next test's initialisation does not find this one's.
        WorkManagerImpl.setDelegate(null)
    }

    private val app get() = activity.applicationContext

    /** Runs the main looper and lets queued tracking work run (network met). */
    private fun idle() = idleLooperAndQueuedWork(app)

    /** Runs the main looper until [done] holds (at most 10 s). */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The failure message lists the errors and requested URLs, to show where a chain stopped.
        if (!pollUntil(step = ::idle, done = done)) throw AssertionError("timed out waiting for $what; errors: $errors; requests: ${server.requests().map { it.requestUrl }}")
    }

    /**
     * Runs the main looper past the next frame. Robolectric draws no frame for a bare scroll and
     * has no surface to draw on, so callers request a layout first (the frame then runs the
     * pre-draw listeners) and dispatch the scroll change that a real draw would.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Lets queued IO and main-thread work settle, for checks that something did not happen. */
    private fun settle() = repeat(25) { idle(); Thread.sleep(20) }

    /**
     * A request matches on its path plus every part found in its URL or body. The body is cloned
     * because reading a buffer consumes it, and later checks would see it empty.
     */
    private fun arrived(path: String, vararg parts: String) = server.requests().any { r ->
        val text = r.requestUrl.toString() + r.body.clone().readUtf8()
        r.requestUrl!!.encodedPath == path && parts.all { text.contains(it) }
    }

    /**
     * The view itself and all its descendants, depth first.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /** The stand-in's banner video, as the display-ad parser builds it. */
    private fun videoAd() = VideoAd(10001, "banner_video", 1, server.url("aclick?uclid=u-banner-video"),
        server.url("events?uclid=u-banner-video"), "u-banner-video", "osmos_sdk/video/v1/video-1",
        AdContent(server.url("media/ad.mp4"), 360, 640, "VIDEO", videoProgressSec = 1), cliUbid = "ubid-1")

    /** Shows the banner in a scrolling page, [above] px down (below the 470 px screen when large). */
    private fun showBanner(ad: Map<String, Any?>, above: Int = 0): BannerAdView {
        val view = sdk.bannerAdView().showAd(activity, ad, BannerAdSettings(width = 320, height = 180, errorCallback = onError))
        assertNotNull("showAd returned no view; errors: $errors", view)
        // The spacer of [above] px before the banner and the 2000 px spacer after it let the page
        // scroll the banner in and out of view.
        activity.setContentView(ScrollView(activity).apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(View(activity), 320, above)
                addView(view)
                addView(View(activity), 320, 2000)
            })
        })
        idle()
        return view as BannerAdView
    }

    private fun showInterstitial(ad: Map<String, Any?>): InterstitialAdView =
        sdk.interstitialAdView().showAd(activity, ad, InterstitialAdSettings(width = 300, height = 250, errorCallback = onError))
            as InterstitialAdView

    @Test
    fun interstitialShowsTheImageInAPopupAndClosesAfterCloseButtonSec() = runBlocking {
        // The stand-in's image ad carries close_button_sec = 3.
        val ad = sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "home", "banner_image")
        // Clears earlier dialogs, so getLatestDialog can only return this test's popup.
        ShadowDialog.reset()
        val shown = mutableListOf<String>()
        // Counts load notifications: one image load must give exactly one.
        showInterstitial(ad).setViewLoadListener { _, ubid -> shown += ubid }

        waitFor("the popup image") {
            // The close button is an ImageButton, which is also an ImageView, so it is excluded to
            // find the ad image.
            ShadowDialog.getLatestDialog()?.window?.decorView?.all<ImageView>()?.any { it !is ImageButton && it.drawable != null } == true
        }
        val dialog = ShadowDialog.getLatestDialog()!!
        assertTrue(dialog.isShowing)
        assertEquals(1, shown.size)
        val close = dialog.window!!.decorView.all<ImageButton>().single()
        assertEquals(View.INVISIBLE, close.visibility)

        // close_button_sec is 3, so the button is still hidden at 2 900 ms and visible by 3 100
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(View.INVISIBLE, close.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        idle()
        assertFalse(dialog.isShowing)

        // A video interstitial opens its popup with a player on the ad's video.
        showInterstitial(mapOf("ad" to videoAd()))
        // The popup player's media item must be the ad's own URL.
        waitFor("the popup player") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.all<PlayerView>()
                ?.any { it.player?.currentMediaItem?.localConfiguration?.uri.toString() == server.url("media/ad.mp4") } == true
        }
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun interstitialWithoutCoordinatesTakesTheRequestedBottomAlignment() = runBlocking {
        val ad = sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "home", "banner_image")
        ShadowDialog.reset()
        // With no x/y in the settings, the dialog window takes the alignment as its gravity.
        sdk.interstitialAdView().showAd(activity, ad, InterstitialAdSettings(width = 300, height = 250, alignment = Gravity.BOTTOM, errorCallback = onError))
        waitFor("the popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(Gravity.BOTTOM, ShadowDialog.getLatestDialog()!!.window!!.attributes.gravity)
    }

    @Test
    fun videoBannerPlaysTheAdUrlTogglesMuteAndReportsTheAction() = runBlocking {
        val video = videoAd()
        // At 1000 px down the banner sits below the 470 px screen, so it starts out of view.
        val view = showBanner(mapOf("ad" to video), above = 1000)

        waitFor("the player") { view.all<PlayerView>().any { it.player?.currentMediaItem != null } }
        val playerView = view.all<PlayerView>().single()
        val player = playerView.player!!
        assertEquals(server.url("media/ad.mp4"), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Below the screen the player waits; scrolled into view it starts.
        val page = view.parent.parent as ScrollView
        val scroll = { y: Int ->
            page.scrollTo(0, y)
            page.requestLayout()
            frame()
            ReflectionHelpers.callInstanceMethod<Unit>(page.viewTreeObserver, "dispatchOnScrollChanged")
        }
        // At scroll 0 the banner is off screen and not set to play. At 900 it is in view.
        scroll(0)
        assertFalse(player.playWhenReady)
        scroll(900)
        assertTrue(player.playWhenReady)

        // Players start muted; the mute button turns the sound on and reports UNMUTE, then MUTE.
        assertEquals(0f, player.volume)
        // The mute button is the only ImageButton not inside the PlayerView's own controls.
        val mute = (view.all<ImageButton>() - playerView.all<ImageButton>().toSet()).single()
        mute.performClick()
        assertEquals(1f, player.volume)
        // Each toggle is sent as a funnel_video_action event carrying action_type and the uclid.
        waitFor("the unmute action") { arrived("/events", "funnel_video_action", "action_type=unmute", "u-banner-video") }
        mute.performClick()
        assertEquals(0f, player.volume)
        waitFor("the mute action") { arrived("/events", "funnel_video_action", "action_type=mute", "u-banner-video") }

        // The placeholder clip has no duration under Robolectric, so the progress poll the player
        // setup starts is driven here by a player whose position the test moves: 1 s of 4 s gives
        // progress and START, 3.6 s gives COMPLETE.
        var position = 0L
        var playing = false
        // Duration is 4 000 ms. play and pause flip playing, so the scroll listener's effect can
        // be read.
        val moving = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { p, m, a ->
            when (m.name) {
                "isPlaying", "getPlayWhenReady" -> playing
                "play", "pause" -> { playing = m.name == "play"; null }
                "getCurrentPosition" -> position
                "getDuration" -> 4000L
                "hashCode" -> System.identityHashCode(p)
                "equals" -> p === a!![0]
                else -> null
            }
        } as ExoPlayer
        view.bannerPlayerManager.activePlayers.add(moving)
        view.bannerPlayerManager.launchPlaybackJob(video, "ubid-1", moving)
        // 1 000 of 4 000 ms gives progress at 1.0 s and START.
        position = 1000
        // 600 ms lets at least one poll tick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitFor("progress and START") {
            arrived("/events", "funnel_video_progress", "u-banner-video") &&
                arrived("/events", "funnel_video_action", "action_type=start", "u-banner-video")
        }
        // 3 600 of 4 000 ms, 90 %, gives COMPLETE.
        position = 3600
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitFor("COMPLETE") { arrived("/events", "funnel_video_action", "action_type=complete", "u-banner-video") }

        // The clip never plays here, so the same driven player, playing, takes the view's scroll
        // listener: scrolled out of view it is paused, scrolled back it plays again.
        view.bannerPlayerManager.attachScrollListener(playerView, moving)
        playing = true
        scroll(950)
        scroll(0)
        assertFalse(playing)
        scroll(950)
        assertTrue(playing)
        // Removed so the driven player does not stay among the manager's players.
        view.bannerPlayerManager.activePlayers.remove(moving)
        assertEquals(emptyList<String>(), errors)
    }

    /** The stand-in's PDA ad with its hero creative replaced by [type] / [value], or by carousel [cards]. */
    private suspend fun pdaAd(type: String?, value: String?, cards: List<CarouselAdElement> = emptyList()): Map<String, Any?> {
        // Each call fetches the PDA ad again and keeps everything but the hero.
        val ad = sdk.adRenderer().fetchPdaAdWithAu("ubid-1", "home", "pda")["ad"] as PdaAd
        val e = ad.elements
        return mapOf("ad" to PdaAd(ad.clientId, ad.adUnit, ad.rank, ad.clickTrackingUrl, ad.impressionTrackingUrl, ad.uclid,
            PdaAdElement(type, value, ArrayList(cards), e.width, e.height, e.productList), ad.crt, ad.cliUbid))
    }

    private fun showPda(ad: Map<String, Any?>, type: NativeAdStyle): View {
        val view = sdk.pdaAdView().showAd(activity, ad, PDAAdSettings(adType = type, width = 300, errorCallback = onError))!!
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        idle()
        return view
    }

    @Test
    fun pdaHeroVideoFillsItsHalfAndEachNewCarouselHighlightsItsCentredCard() = runBlocking {
        // A horizontal PDA ad's hero video takes the hero's whole width, as an image does.
        val horizontal = showPda(pdaAd("VIDEO", server.url("media/ad.mp4")), NativeAdStyle.Horizontal)
        waitFor("the PDA hero video") { horizontal.all<PlayerView>().isNotEmpty() }
        val player = horizontal.all<PlayerView>().single()
        // The player's width equals its grandparent's layout width.
        assertEquals((player.parent.parent as View).layoutParams.width, player.layoutParams.width)

        // A second carousel highlights its own centred card's dot, though the first ended on the same position.
        val cards = (1..2).map { CarouselAdElement(MediaElement(server.url("media/ad.png"), 250, 300, "IMAGE"), "https://example.com/c$it") }
        // Dots are TextViews showing "•", compared by text colour.
        val dots = { view: View -> view.all<TextView>().filter { it.text == "•" }.map { it.currentTextColor } }
        val carousels = (1..2).map {
            val view = showPda(pdaAd(null, null, cards), NativeAdStyle.Vertical)
            waitFor("the carousel card") { view.all<RecyclerView>().any { it.adapter is PdaCarouselAdapter && it.childCount > 0 } }
            idle()
            view to dots(view)
        }
        // The centred first card's dot is white and the other dot grey.
        assertEquals(listOf(Color.WHITE, Color.GRAY), carousels[0].second)
        // The second carousel starts from the same colours, not from the state the first one ended
        // in.
        assertEquals(carousels[0].second, carousels[1].second)

        // A caller without a dot row (the parameter allows null) gets the centring without a crash.
        val bare = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            // Reuses the second carousel's adapter in a RecyclerView with no dot row.
            adapter = carousels[1].first.all<RecyclerView>().first { it.adapter is PdaCarouselAdapter }.adapter
        }
        activity.setContentView(bare)
        idle()
        // The null argument is the dot row.
        AdViewFactory.updateCenteredItem(bare, (carousels[1].first as PDAAdVerticalView).adLoader.pdaManager.videoRenderer, null)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun chainsRefuseUnsupportedMediaAndMissingAds() = runBlocking {
        val imageMap = sdk.adRenderer().fetchBannerAdsWithAu("ubid-1", "home", "banner_image")
        val image = imageMap["ad"] as ImageAd
        val video = videoAd()
        ShadowDialog.reset()

        // An .svg image never opens the popup and reports the unsupported format.
        showInterstitial(mapOf("ad" to image.copy(elements = image.elements.copy(value = server.url("media/ad.svg")))))
        waitFor("the image format error") { errors.contains("ERROR_UNSUPPORTED_IMAGE_FORMAT") }
        // A video in a format no player takes gets no player, only the error.
        val banner = showBanner(mapOf("ad" to video.copy(elements = video.elements.copy(value = server.url("media/ad.avi")))))
        waitFor("the video format error") { errors.contains("ERROR_UNSUPPORTED_VIDEO_FORMAT") }
        assertTrue(banner.all<PlayerView>().isEmpty())

        // An empty map, a map without an ad, or an ad whose crt is no image/video creative shows
        // nothing but the view's hidden placeholder, and reports nothing (no error code exists for it).
        val none = listOf(emptyMap(), mapOf("other" to image), mapOf("ad" to image.copy(crt = "osmos_sdk/carousel/v1/x")))
            .map { showInterstitial(it) }
        // Absence cannot be waited for, so queued work gets a fixed time to run first.
        settle()
        // Dialogs were reset above, so null means neither the svg ad nor these maps opened a
        // popup.
        assertNull(ShadowDialog.getLatestDialog())
        // Each view's only child is its placeholder, and it is GONE.
        none.forEach { assertEquals(listOf(View.GONE), (0 until it.childCount).map { i -> it.getChildAt(i).visibility }) }
        // distinct lets a code be reported more than once. Only these two codes may appear.
        assertEquals(listOf("ERROR_UNSUPPORTED_IMAGE_FORMAT", "ERROR_UNSUPPORTED_VIDEO_FORMAT"), errors.distinct())
    }
}
