/*
 * Robolectric tests that drive GameplayActivity the way a host app would: a plain host activity
 * calls GamelibPlugin.loadGameActivity, and the intent it starts is replayed into an
 * ActivityController. Tests then call the page's "AndroidInterface" bridge or lifecycle methods
 * and check the scripts the activity evaluates, which RecordingWebView keeps in order. Ad
 * callbacks are posted to the main looper, so tests run idle() before checking their effects, and
 * a blank ad unit id makes the load fail. Logo and image tests fetch a PNG from a local HTTP
 * server that is stopped after each test.
 */
package com.common.gamelib

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.ads.AdView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.awt.image.BufferedImage
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * The shadow entry puts RecordingWebView behind every WebView these tests create; NATIVE graphics
 * mode gives bitmaps real pixels, which the logo and picture tests read with getPixel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GameplayActivityTest.RecordingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameplayActivityTest {

    /** Keeps every script the activity hands the page, where Robolectric keeps the last. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Grows for the whole test; tests that want only later scripts clear it themselves first.
         */
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // Recording before calling super keeps Robolectric's lastEvaluatedJavascript working,
            // which most tests read instead of this list.
            scripts += script
            super.evaluateJavascript(script, callback)
        }
    }

    /** The host app's part: a plain Activity that opens a game through the plugin. */
    class HostActivity : Activity()

    /**
     * Reassigned by each open() and by the destroy case in bannerIsPlacedUnlessAdsAreRemoved, so
     * one test may hold several activities in turn.
     */
    private lateinit var controller: ActivityController<GameplayActivity>
    /**
     * These getters look everything up again on each access, so after a second open() activity,
     * webView, page and bridge all refer to the newest activity; bridge throws ClassCastException
     * if no interface of that type is registered.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val page get() = Shadow.extract<RecordingWebView>(webView)
    private val bridge get() = page.getJavascriptInterface("AndroidInterface") as GameplayActivity.JavaScriptInterface
    /**
     * Stays null unless servePng ran, which stopServer allows for.
     */
    private var server: HttpServer? = null

    /**
     * Starts the game through the plugin rather than a hand-built intent, so every test covers the
     * extras the plugin writes. The defaults give non-blank ad unit ids, which load, no logo and
     * ads on; pass "" for an id to make its load fail.
     */
    private fun open(
        gameName: String = "Block Stack",
        logoUrl: String = "",
        rewardedAdId: String = "rewarded-unit",
        interstitialAdId: String = "interstitial-unit",
        isRemoveAds: Boolean = false,
        gameUrl: String = "https://games.example/block-stack/",
    ): GameplayActivity {
        // setup() takes the host through create, start and resume so it can start another
        // activity.
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // Argument order is game URL, name, logo URL, then banner, interstitial and rewarded unit
        // ids and the remove-ads flag; the banner id is fixed here.
        GamelibPlugin(host).loadGameActivity(gameUrl, gameName, logoUrl, "banner-unit", interstitialAdId, rewardedAdId, isRemoveAds)
        // nextStartedActivity hands back, and removes, the intent the plugin started; setup() then
        // runs the game activity up to resumed.
        controller = Robolectric.buildActivity(GameplayActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        return activity
    }

    /**
     * Runs every task queued on the main looper without moving the clock, which is when posted ad
     * callbacks fire.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    /** A 64 x 64 red PNG. */
    private fun png(): ByteArray {
        // TYPE_INT_ARGB keeps the alpha byte, so every pixel is opaque red and any transparent
        // pixel seen later was made by the activity.
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, Color.RED)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Serves a real PNG over HTTP on this machine and returns its URL. */
    private fun servePng(): String {
        val png = png()
        // Port 0 lets the system choose a free port and backlog 0 takes the default; the handler
        // sends the exact length before the body.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/logo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
            start()
        }
        // Reads the port actually bound, since 0 was asked for.
        return "http://127.0.0.1:${server!!.address.port}/logo.png"
    }

    /**
     * Polls up to 500 times, idling then sleeping 10 ms, so about five seconds at most; idle()
     * alone only runs tasks already queued, and the picture may be queued later. Throws if no
     * BitmapDrawable ever appears.
     */
    private fun awaitBitmap(view: ImageView): Bitmap {
        repeat(500) {
            idle()
            (view.drawable as? BitmapDrawable)?.let { return it.bitmap }
            Thread.sleep(10)
        }
        throw AssertionError("no picture arrived")
    }

    @After
    fun stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server?.stop(0)
    }

    @Test
    fun hostOpensTheGame() {
        // System properties let a run point at another game or turn ads off without editing; the
        // defaults match open()'s.
        val gameUrl = System.getProperty("gameUrl", "https://games.example/block-stack/")
        val gameName = System.getProperty("gameName", "Block Stack")
        open(gameName, gameUrl = gameUrl, isRemoveAds = System.getProperty("isRemoveAds", "false").toBoolean())
        val title = view<AppCompatTextView>(R.id.gameName)
        // Only printed, not asserted, and read before any idle(), so it reports a banner placed
        // during setup alone.
        val banner = view<FrameLayout>(R.id.adContainer).getChildAt(0) is AdView
        println("Opened ${activity.javaClass.simpleName}: url=${page.lastLoadedUrl} title='${title.text}' banner=$banner")

        assertEquals(gameUrl, page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(page.getJavascriptInterface("AndroidInterface") is GameplayActivity.JavaScriptInterface)
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals(gameName, title.text.toString())
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand;
        // the page must then get IsOurApp(); followed by SetVersion(1); as its last two scripts.
        page.webViewClient.onPageFinished(webView, gameUrl)
        assertEquals(listOf("IsOurApp();", "SetVersion(1);"), page.scripts.takeLast(2))
    }

    @Test
    fun emptyNameAndLogoShowNoTitleAndLoadNothing() {
        open(gameName = "", logoUrl = "")
        // Idling lets any queued image load run, so a null drawable means no load was started for
        // the empty URL.
        idle()
        assertEquals(View.GONE, view<View>(R.id.gameName).visibility)
        assertNull(view<ImageView>(R.id.iconImage).drawable)
    }

    @Test
    fun logoIsDownloadedWithRoundedCorners() {
        // The only test that passes a logo URL; the downloaded bitmap must reach the icon view.
        val logo = awaitBitmap(open(logoUrl = servePng()).findViewById(R.id.iconImage))

        // 64 wide means the picture kept its size; the centre stays red while the corner pixel has
        // alpha 0, so the corners were rounded off.
        assertEquals(64, logo.width)
        assertEquals(Color.RED, logo.getPixel(32, 32))
        assertEquals(0, Color.alpha(logo.getPixel(0, 0)))
    }

    @Test
    fun loadImageFromUrlShowsThePicture() {
        // The view is built with the game activity as its context and never attached to a window.
        val image = ImageView(open())
        activity.loadImageFromUrl(image, "")
        idle()
        assertNull(image.drawable)

        // Unlike the logo, pixel (0, 0) stays red, so this path does not round the corners.
        activity.loadImageFromUrl(image, servePng())
        val picture = awaitBitmap(image)
        assertEquals(64, picture.width)
        assertEquals(Color.RED, picture.getPixel(0, 0))
    }

    @Test
    fun pauseAndResumeReachThePage() {
        open()
        controller.pause()
        // pause must tell the page 0 and resume must tell it 1, each as the latest script.
        assertEquals("javascript:changeGameState(0);", page.lastEvaluatedJavascript)
        controller.resume()
        assertEquals("javascript:changeGameState(1);", page.lastEvaluatedJavascript)
    }

    @Test
    fun progressShowsUntilOneHundred() {
        open()
        val loadingUi = view<View>(R.id.loadingUi)
        bridge.updateProgress(42)
        // Advancing the clock one second shows the loading UI stays up for a value below 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, loadingUi.visibility)
        assertEquals("42%", view<TextView>(R.id.progressText).text.toString())
        assertEquals(42, view<LinearProgressIndicator>(R.id.progressBar).progress)

        bridge.updateProgress(100)
        // Reaching 100 does not hide it at once; it must be gone after 500 ms.
        assertEquals(View.VISIBLE, loadingUi.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, loadingUi.visibility)
    }

    @Test
    fun landscapeReachesTheActivityWithoutRecreatingIt() {
        open()
        // true asks for landscape, false for portrait.
        bridge.changeOrientation(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // With the qualifier set, configurationChange recreates the activity unless it handles the
        // change itself; assertSame requires the same instance, and the loading UI must stay
        // hidden.
        RuntimeEnvironment.setQualifiers("+land")
        val before = activity
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertSame(before, activity)
        assertEquals(View.GONE, view<View>(R.id.loadingUi).visibility)

        bridge.changeOrientation(false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun bannerIsPlacedUnlessAdsAreRemoved() {
        open()
        // The banner load is posted to the main looper, so the AdView is only placed after idling.
        idle()
        assertTrue(view<FrameLayout>(R.id.adContainer).getChildAt(0) is AdView)

        // Closed before the banner arrives: the ad dies with the activity and places nothing.
        controller = Robolectric.buildActivity(GameplayActivity::class.java, activity.intent).create().destroy()
        // The load queued by the destroyed activity still runs here and must place nothing in its
        // container.
        idle()
        assertEquals(0, view<FrameLayout>(R.id.adContainer).childCount)

        open(isRemoveAds = true)
        // With ads removed no banner is placed even after every queued task runs.
        idle()
        assertEquals(0, view<FrameLayout>(R.id.adContainer).childCount)
    }

    @Test
    fun interstitialPausesShowsAndReloads() {
        open()
        // The pause script is sent at once, before the ad shows; success comes only once the
        // posted callbacks run.
        bridge.showInterstitialAd()
        assertEquals("javascript:changeGameState(0);", page.lastEvaluatedJavascript)
        idle()
        assertEquals("javascript:interstitialAdSuccess();", page.lastEvaluatedJavascript)

        // The reloaded ad shows too; a second tap before it closes cannot show it again.
        bridge.showInterstitialAd()
        // Both calls reach the ad reloaded after the first one closed: the first shows it and the
        // second fails because that ad was already shown. Clearing after both calls drops their
        // pause scripts, leaving just the two callbacks' scripts in that order.
        bridge.showInterstitialAd()
        page.scripts.clear()
        idle()
        assertEquals(listOf("javascript:interstitialAdSuccess();", "javascript:interstitialAdFailed();"), page.scripts)
    }

    @Test
    fun interstitialWithNoneLoadedOrAdsRemovedShowsNothing() {
        // A blank interstitial id makes its load fail, so showing evaluates no script at all, not
        // even the pause.
        open(interstitialAdId = "")
        page.scripts.clear()
        bridge.showInterstitialAd()
        idle()
        assertEquals(emptyList<String>(), page.scripts)

        // Removing ads gives the same silence.
        open(isRemoveAds = true)
        page.scripts.clear()
        bridge.showInterstitialAd()
        idle()
        assertEquals(emptyList<String>(), page.scripts)
    }

    @Test
    fun rewardedAdPausesBlocksBackAndRewards() {
        // Ads are removed, yet the rewarded ad still shows, so the flag does not cover rewarded
        // ads.
        open(isRemoveAds = true)
        val overlay = view<View>(R.id.loading)
        // In backFinishesUntilThePageTakesIt this call sends back to the page as backPress();
        // here, while the ad is up, back must neither finish nor send any script.
        bridge.exitDialog(false)
        bridge.showRewardedAd()
        assertEquals("javascript:changeGameState(0);", page.lastEvaluatedJavascript)
        assertEquals(View.VISIBLE, overlay.visibility)

        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("javascript:changeGameState(0);", page.lastEvaluatedJavascript)

        // Once the ad's callbacks run the overlay hides and the page hears rewardedAdSuccess().
        idle()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("javascript:rewardedAdSuccess();", page.lastEvaluatedJavascript)
    }

    @Test
    fun failedRewardedLoadTellsUserAndPage() {
        // A blank rewarded id fails the load; the user gets a toast, the overlay hides and the
        // page hears rewardedAdFailed().
        open(rewardedAdId = "")
        bridge.showRewardedAd()
        idle()
        assertEquals("Rewarded Ad Failed", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view<View>(R.id.loading).visibility)
        assertEquals("javascript:rewardedAdFailed();", page.lastEvaluatedJavascript)
    }

    @Test
    fun messagesAndPageErrorsShowAsToasts() {
        open()
        // showToast shows the text as given; showErrorDialog prefixes "Error ".
        bridge.showToast("Level up")
        assertEquals("Level up", ShadowToast.getTextOfLatestToast())
        bridge.showErrorDialog("save failed")
        assertEquals("Error save failed", ShadowToast.getTextOfLatestToast())

        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://games.example/block-stack/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The client's error callback is called by hand with a main-frame request; the toast must
        // be "Oh no! " followed by the error description.
        page.webViewClient.onReceivedError(webView, request, error)
        assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsALinkThroughAChooser() {
        open()
        // The chooser wraps a plain-text SEND whose subject is the title and whose text is the
        // message, one space, then the URL.
        bridge.share("Block Stack", "Beat my score", "https://games.example/block-stack/")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Block Stack", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Beat my score https://games.example/block-stack/", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareImageSavesThePngAndSharesItsUri() {
        open()
        // NO_WRAP keeps the base64 on one line, as a data URL needs.
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP)
        bridge.shareImage(dataUrl, "Block Stack", "Beat my score", "https://games.example/")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Share Image", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // Title, message and URL are joined by " \n", so each line but the last ends in a space.
        assertEquals("Block Stack \nBeat my score \nhttps://games.example/", send.getStringExtra(Intent.EXTRA_TEXT))
        // The read-URI grant lets the app picked in the chooser open the file through the
        // provider.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.common.gamelib.fileprovider", uri.authority)
        // single() fails unless exactly one .png sits in the cache directory, and that file must
        // not be empty.
        val saved = activity.cacheDir.listFiles()!!.single { it.name.endsWith(".png") }
        assertTrue(saved.length() > 0)
    }

    @Test
    fun nonPngDataUrlSharesNothing() {
        open()
        // A JPEG data URL must start nothing.
        bridge.shareImage("data:image/jpeg;base64,/9j/4AAQ", "Block Stack", "Beat my score", "https://games.example/")
        // The check below lists this process's open descriptors through /proc/self/fd, so it needs
        // Linux; none may point at a file whose path contains "shared_image_".
        assertNull(shadowOf(activity).nextStartedActivity)
        // The cache file's stream is closed all the same.
        assertEquals(0, File("/proc/self/fd").listFiles()!!.count { it.canonicalPath.contains("shared_image_") })
    }

    @Test
    fun backFinishesUntilThePageTakesIt() {
        open()
        bridge.changeOrientation(true)
        // Back in landscape must finish the activity, destroy the WebView and request portrait
        // again.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(page.wasDestroyCalled())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        open()
        // After exitDialog(false) back stays in the game and reaches the page as backPress().
        bridge.exitDialog(false)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("javascript:backPress();", page.lastEvaluatedJavascript)
    }

    @Test
    fun howToPlayFollowsTheNetworkAndOpensTheText() {
        open()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the internet capability; with it, isGameOpened must tell the
        // page showHowToPlay(1).
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        bridge.isGameOpened()
        assertEquals("javascript:showHowToPlay(1);", page.lastEvaluatedJavascript)

        // Marking the default network inactive must switch the answer to 0.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        bridge.isGameOpened()
        assertEquals("javascript:showHowToPlay(0);", page.lastEvaluatedJavascript)

        // Building HowToPlayActivity from the very intent that was started checks the text travels
        // in the extra it reads; that activity's only content view is the TextView.
        bridge.howToPlay("Tap to drop a block.")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HowToPlayActivity::class.java.name, started.component!!.className)
        val howTo = Robolectric.buildActivity(HowToPlayActivity::class.java, started).setup().get()
        val text = howTo.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("Tap to drop a block.", text.text.toString())
    }
}
