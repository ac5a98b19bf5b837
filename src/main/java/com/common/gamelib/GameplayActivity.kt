/*
 * Hosts a web game in a WebView and connects it to native ads, sharing, orientation and a loading
 * screen. The page calls native code through the object registered as AndroidInterface, and the
 * activity answers by evaluating global JavaScript functions such as changeGameState,
 * rewardedAdSuccess and backPress. The game URL, logo, title, ad unit ids and an ad-removal switch
 * come from intent extras that startGameActivity writes and the lazy fields read. An interstitial
 * is preloaded in onCreate and loaded again after each dismissal, a rewarded ad is loaded fresh on
 * every request, and the banner is placed into adContainer only once its load succeeds. Lifecycle
 * callbacks and full-screen ads pause the game with state 0, and onResume sends 1.
 */
package com.common.gamelib

import android.app.Activity
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameplayActivity : AppCompatActivity() {

    private var webView : WebView? = null
    private var loading:RelativeLayout? = null
    private var adContainer : FrameLayout? = null
    private var loadingUi : RelativeLayout? = null
    private var progressText: AppCompatTextView? = null
    private var progressBar: LinearProgressIndicator? = null
    /**
     * Holds the orientation most recently requested through changeActivityOrientation;
     * onConfigurationChanged reads it to decide whether the loading screen can be hidden.
     */
    private var isLandscapeMode = false
    private var gameIcon: ImageView? = null
    /**
     * Set by the page through exitDialog. When true, back finishes the activity, and when false
     * the back press is forwarded to the page's backPress(). It starts as true.
     */
    private var isExitDialogOpen = true
    private var mAdView: AdView? = null
    private var mInterstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * These extras are read on first use from the launching intent, under the keys written by
     * startGameActivity; onCreate dereferences gameUrl and logoUrl with !!, so both extras must be
     * present.
     */
    private val gameUrl by lazy { intent.getStringExtra("gameUrl") }
    private val gameName by lazy { intent.getStringExtra("gameName") }
    private val logoUrl by lazy { intent.getStringExtra("logoUrl") }
    /**
     * Used as the ad unit id whenever the launching intent carries no bannerAdId extra; the two
     * fields below follow the same rule for their own ad types.
     */
    private val bannerId by lazy { intent.getStringExtra("bannerAdId") ?: "ca-app-pub-3940256099942544/6300978111" }
    private val interstitialId by lazy { intent.getStringExtra("interstitialAdId") ?: "ca-app-pub-3940256099942544/1033173712" }
    private val rewardedId by lazy { intent.getStringExtra("rewardedAdId") ?: "ca-app-pub-3940256099942544/5224354917" }
    /**
     * When true, loadBanner and loadInterstitialAd return before requesting anything;
     * loadRewardedAd does not check it.
     */
    private val isRemoveAds by lazy { intent.getBooleanExtra("isRemoveAds",false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_gameplay)
        val layout = findViewById<View>(R.id.main)

        // Pads the root by the system bar insets on the left, top and right, with zero bottom
        // padding, so the content reaches the bottom edge in edge-to-edge mode.
        ViewCompat.setOnApplyWindowInsetsListener(layout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }
        val decorView = window.decorView
        // Hides the navigation bar in sticky immersive mode, where a swipe shows the bars only
        // briefly.
        val uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        decorView.systemUiVisibility = uiOptions

        // Ad requests start before the views are looked up; their results arrive later through
        // callbacks.
        loadInterstitialAd()
        loadBanner()

        Log.d("@gamelib","Url : $gameUrl")
        webView = findViewById(R.id.webView)
        loading = findViewById(R.id.loading)
        adContainer = findViewById(R.id.adContainer)
        loadingUi = findViewById(R.id.loadingUi)
        progressText = findViewById(R.id.progressText)
        progressBar = findViewById(R.id.progressBar)
        gameIcon = findViewById(R.id.iconImage)
        val gameTitleText = findViewById<AppCompatTextView>(R.id.gameName)

        // Enable JavaScript
        webView?.settings?.javaScriptEnabled = true

        // Set a WebViewClient to handle page navigation within the WebView
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Tell the page it runs inside the app and which version
                callJavaScriptFunction()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // The default forwards main-frame errors to the older onReceivedError below.
                super.onReceivedError(view, request, error)
                val header = request?.requestHeaders
                val description = error?.description
                val code = error?.errorCode
                Log.d("@gamelib","$header $description $code")
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                // A 404 on any resource is only logged and is not passed to the default handler;
                // every other HTTP error goes to super.
                if (errorResponse != null && errorResponse.statusCode == 404){
                    val status = errorResponse.statusCode
                    val reasonPhrase = errorResponse.reasonPhrase
                    Log.d("@gamelib"," Status $status responc $reasonPhrase")
                }else {
                    super.onReceivedHttpError(view, request, errorResponse)
                }
            }

            // Shows the failure description as a short toast, so a page that fails to load is
            // visible to the player and not only in the log.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(this@GameplayActivity, "Oh no! $description", Toast.LENGTH_SHORT).show()
            }
        }
        // Load the remote URL
        webView?.loadUrl(gameUrl!!)

        val javaScriptInterface = JavaScriptInterface()
        // The page reaches the bridge methods through this global name, for example
        // AndroidInterface.showRewardedAd().
        webView?.addJavascriptInterface(javaScriptInterface, "AndroidInterface")
        // The title view is made visible and filled only for a non-empty name; otherwise it keeps
        // its layout visibility.
        if (!gameName.isNullOrEmpty()) {
            gameTitleText.visibility = View.VISIBLE
            gameTitleText.text = gameName
        }
        // The logo is downloaded in the background and shown with rounded corners; an empty
        // logoUrl leaves the icon unchanged.
        gameIcon?.let { loadImageWithRoundedCorners(it, logoUrl!!) }
    }

    /**
     * The AdView is created and loaded here but not attached; bannerAdCallback adds it to
     * adContainer once a load succeeds.
     */
    private fun loadBanner() {
        if (isRemoveAds) return
        mAdView = AdView(this)
        val adSize = getAdaptiveAdSize(this)
        mAdView?.setAdSize(adSize)
        mAdView?.adUnitId = bannerId
        mAdView?.loadAd(adRequest())
        bannerAdCallback()
    }

    /**
     * Runs after every finished page load, so each navigation or reload sends both calls again; no
     * result callback is passed, so the results are ignored.
     */
    private fun callJavaScriptFunction() {
        webView?.evaluateJavascript("IsOurApp();",null)
        webView?.evaluateJavascript("SetVersion(1);",null)
    }

    private fun sendToast(string: String){
        showToastMsg(string)
    }

    /**
     * State 0 (the default) is sent on pause and before a full-screen ad is shown, and 1 is sent
     * on resume.
     */
    private fun changeGameState(state: Int = 0){
        evaluateJavaScript("javascript:changeGameState($state);")
    }

    private fun rewardedAdSuccess(){
        evaluateJavaScript("javascript:rewardedAdSuccess();")
    }

    /**
     * Also hides the loading overlay that showRewarded put up, which lets back presses through
     * again.
     */
    private fun rewardedAdFailed(){
        changeLoadingVisibility(View.GONE)
        evaluateJavaScript("javascript:rewardedAdFailed();")
    }

    private fun interstitialAdSuccess(){
        evaluateJavaScript("javascript:interstitialAdSuccess();")
    }

    private fun interstitialAdFailed(){
        evaluateJavaScript("javascript:interstitialAdFailed();")
    }

    private fun backPress(){
        evaluateJavaScript("javascript:backPress();")
    }

    private fun showHowToPlay(){
        // Sends 1 when isInternetAvailable reports a network with internet capability and 0
        // otherwise.
        evaluateJavaScript("javascript:showHowToPlay(${if (isInternetAvailable(this)) 1 else 0});")
    }

    private fun evaluateJavaScript(script: String) {
        webView?.evaluateJavascript(script, null)
    }

    override fun onPause() {
        super.onPause()
        // The page is told to pause before the banner pauses; onResume below mirrors this with
        // state 1.
        changeGameState()
        mAdView?.pause()
    }

    override fun onResume() {
        super.onResume()
        changeGameState(1)
        mAdView?.resume()
    }

    override fun onDestroy() {
        // The banner is destroyed before the activity's own teardown.
        mAdView?.destroy()
        super.onDestroy()
    }

    /**
     * Pauses the game, shows the blocking loading overlay and loads a new rewarded ad. The overlay
     * is hidden when the load returns. The page learns the outcome from rewardedCallback on
     * dismissal or failure, not from the empty reward lambda. A failed load also reaches
     * rewardedAdFailed from inside loadRewardedAd, so the player gets this toast and the page gets
     * its failure call.
     */
    private fun showRewarded() {
        changeGameState()
        changeLoadingVisibility(View.VISIBLE)
        loadRewardedAd { success ->
            changeLoadingVisibility(View.GONE)
            if (success){
                rewardedAd?.show(this@GameplayActivity) { rewardItem -> }
            }else
             showToastMsg("Rewarded Ad Failed")
        }
    }
    fun showToastMsg(message: String){
        Toast.makeText(applicationContext,message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The shared text is the body and the URL joined by one space, for example "Play now" and
     * "game" give "Play now game"; any exception while starting the chooser is only logged.
     */
    fun shareUrl(title: String,body:String,url: String){
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            shareIntent.putExtra(Intent.EXTRA_TEXT, "$body $url")

            startActivity(Intent.createChooser(shareIntent, "Share using"))
        }catch (e:Exception){
            Log.d("Share","Failed")
        }
    }
    /**
     * Turns a PNG data URL from the page into a shareable file: the prefix is stripped, the Base64
     * is decoded into a Bitmap and the Bitmap is written to a timestamped PNG in cacheDir.
     * Decoding, writing or chooser failures end in the catch and are printed.
     */
    fun shareWithImage(imageArray: String, title: String, body: String, url: String) {
        try {

            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            val base64Image = imageArray.replace("data:image/png;base64,", "")
            val decodedBytes = Base64.decode(base64Image, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
            val file = File(cacheDir, "shared_image_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The authority is the package name followed by .fileprovider, and it must match a
            // FileProvider whose paths cover cacheDir.
            val imageUri: Uri? = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                imageUri?.let { putExtra(Intent.EXTRA_STREAM, it) }
                // Title, body and URL are sent on separate lines beside the image stream.
                putExtra(Intent.EXTRA_TEXT, "$title \n$body \n$url")
                // The read grant lets the app that receives the share open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, "Share Image"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from the page and by openExitDialog, which forces portrait before finishing.
     */
    fun changeActivityOrientation(isLandscape: Boolean) {
        isLandscapeMode = isLandscape
        requestedOrientation = if (isLandscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    // JavaScript Interface Class
    inner class JavaScriptInterface {
        /**
         * Bridge methods run on a WebView background thread, not the main thread; the ones that
         * touch views, ads or activities post their work with runOnUiThread.
         */
        @JavascriptInterface
        fun showRewardedAd() {
            runOnUiThread { showRewarded() }
        }

        @JavascriptInterface
        fun showInterstitialAd() {
            runOnUiThread { showInterstitial() }
        }

        @JavascriptInterface
        fun showToast(string: String) {
            showToastMsg(string)
        }

        @JavascriptInterface
        fun share(title: String,body:String,url: String) {
            shareUrl(title, body, url)
        }

        @JavascriptInterface
        fun shareImage(imageArray: String, title: String, body: String, url: String) {
            shareWithImage(imageArray, title, body, url)
        }

        @JavascriptInterface
        fun changeOrientation(isLandscape: Boolean) {
            changeActivityOrientation(isLandscape)
        }

        @JavascriptInterface
        fun updateProgress(value: Int) {
            runOnUiThread { updateProgressBar(value) }
        }

        @JavascriptInterface
        fun exitDialog(isExitDialog: Boolean) {
            // Only stores the flag; onBackPressed reads it on the next back press.
            isExitDialogOpen = isExitDialog
        }

        @JavascriptInterface
        fun showErrorDialog(message: String) {
            runOnUiThread {
                Toast.makeText(this@GameplayActivity, "Error $message", Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun isGameLoaded() {
            runOnUiThread {

            }
        }

        @JavascriptInterface
        fun isGameOpened() {
            runOnUiThread {
                // Reports connectivity to the page through showHowToPlay once the page says the
                // game has opened.
                showHowToPlay()
            }
        }

        @JavascriptInterface
        fun howToPlay(string: String){
            runOnUiThread {
                // Opens HowToPlayActivity with the page's text under the howToPlay extra.
                val intent = Intent(this@GameplayActivity,HowToPlayActivity::class.java)
                intent.putExtra("howToPlay",string)
                startActivity(intent)
            }
        }
    }

    /**
     * Every call shows the loading screen, for example 40 gives the text "40%" and animates the
     * bar to 40. Only a value of exactly 100 schedules the screen to hide 500 ms later, so a
     * sequence that skips 100 leaves it visible.
     */
    private fun updateProgressBar(value: Int) {
        loadingUi?.visibility = View.VISIBLE
        progressText?.text = "$value%"
        progressBar?.setProgressCompat(value, true)
        if (value == 100) {
            Handler(Looper.getMainLooper()).postDelayed({
                loadingUi?.visibility = View.GONE
            }, 500)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Hides the loading screen once the device reports landscape, but only if the page asked
        // for landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && isLandscapeMode) {
            loadingUi?.visibility = View.GONE
        }
    }

    /**
     * With an ad ready, the game is paused and the ad shown, and the page hears back through
     * interstitialCallback. With no ad ready, only a new load starts and the page gets neither
     * success nor failure.
     */
    fun showInterstitial() {
        if (mInterstitialAd != null) {
            changeGameState()
            mInterstitialAd?.show(this)
        } else loadInterstitialAd()
    }

    private fun adRequest() : AdManagerAdRequest{
        return AdManagerAdRequest.Builder().build()
    }

    /**
     * A successful load stores the ad for showInterstitial and attaches its full-screen callbacks;
     * a failed load clears the stored ad.
     */
    private fun loadInterstitialAd() {
        if (isRemoveAds) return
        InterstitialAd.load(
            this,
            interstitialId,
            adRequest(),
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.toString())
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    interstitialCallback(interstitialAd)
                    Log.i("@gamelib", "Interstitial onAdLoaded")
                }
            })
    }

    private fun interstitialCallback(interstitialAd: InterstitialAd) {
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d(TAG, "Ad was clicked.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("@gamelib", "Ad dismissed fullscreen content.")
                // The page is notified, then the used ad is dropped and the next one is preloaded,
                // because an interstitial object is shown only once.
                interstitialAdSuccess()
                mInterstitialAd = null
                loadInterstitialAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.e("@gamelib", "Ad failed to show fullscreen content.")
                // No reload happens here; the next showInterstitial call starts one because
                // mInterstitialAd is null.
                interstitialAdFailed()
                mInterstitialAd = null
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d(TAG, "Ad recorded an impression.")
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(TAG, "Ad showed fullscreen content.")
            }
        }
    }

    /**
     * Each call replaces rewardedAd. The listener is told true only after the full-screen
     * callbacks are attached, so showRewarded can show the ad at once.
     */
    private fun loadRewardedAd(listener: (Boolean) -> Unit) {
        RewardedAd.load(
            this,
            rewardedId,
            adRequest(),
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.toString())
                    rewardedAd = null
                    listener(false)
                    rewardedAdFailed()
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d("@gamelib", "Ad was loaded.")
                    rewardedAd = ad
                    rewardedCallback(ad)
                    listener(true)
                }
            },
        )
    }

    private fun rewardedCallback(ad: RewardedAd) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d(TAG, "Ad was clicked.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("@gamelib", "Ad dismissed fullscreen content.")
                // The page gets rewardedAdSuccess whenever the ad is dismissed, and the used ad is
                // then dropped.
                rewardedAdSuccess()
                rewardedAd = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.e("@gamelib", "Ad failed to show fullscreen content.")
                // A show failure notifies the page and clears the ad; no new load starts until the
                // next showRewarded.
                rewardedAdFailed()
                rewardedAd = null
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d(TAG, "Ad recorded an impression.")
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(TAG, "Ad showed fullscreen content.")
            }
        }
    }

    private fun bannerAdCallback() {
        mAdView?.adListener = object : AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
            }

            override fun onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
            }

            // Runs on each successful banner load; clearing the container first keeps exactly one
            // AdView in it.
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (adContainer != null) {
                    adContainer?.removeAllViews()
                    adContainer?.addView(mAdView)
                }
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        }
    }

    /**
     * The loading overlay doubles as a back-press lock, because onBackPressed checks its
     * visibility.
     */
    private fun changeLoadingVisibility(visible: Int) {
        loading?.visibility = visible
    }

    override fun onBackPressed() {
        // Back is ignored while a rewarded ad is loading; otherwise it either finishes the
        // activity or is handed to the page.
        if (loading?.visibility == View.VISIBLE) return
        if (isExitDialogOpen) openExitDialog()
        else backPress()
    }

    /**
     * The banner width in dp is the screen width in pixels divided by density, truncated, for
     * example 1080 px at density 2.75 gives 392. Any exception falls back to the fixed standard
     * banner size.
     */
    private fun getAdaptiveAdSize(activity: Activity): AdSize {
        val adaptiveAdSize = try {
            val display = activity.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val adWidth = (outMetrics.widthPixels / outMetrics.density).toInt()
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.applicationContext, adWidth)
        } catch (e: Exception) {
            AdSize.BANNER
        }
        return adaptiveAdSize
    }

    /**
     * No dialog is shown: the WebView is destroyed, portrait is requested and the activity
     * finishes.
     */
    private fun openExitDialog() {
        webView?.destroy()
        changeActivityOrientation(false)
        finish()
    }

    /**
     * Downloads and decodes on the IO dispatcher, then sets the bitmap on the main thread. Any
     * network or decode exception is printed and leaves the view unchanged.
     */
    fun loadImageFromUrl(imageView: ImageView, urlString: String) {
        // Skip empty URLs
        if (urlString.isEmpty()) {
            return
        }

        // Launch a coroutine to load the image asynchronously
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Create a URL object from the string
                val url = URL(urlString)

                // Open a connection to the URL
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()

                // Read the InputStream
                val inputStream: InputStream = connection.inputStream

                // Decode the InputStream into a Bitmap
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()

                // Switch to the main thread to update the UI
                withContext(Dispatchers.Main) {
                    imageView.setImageBitmap(bitmap)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns false when there is no active network or its capabilities are unknown, and otherwise
     * reports whether that network declares internet capability.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false  // No active network
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false  // No capabilities
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    /**
     * Downloads and rounds the bitmap off the main thread and sets it only when both steps produce
     * a result, so a failed download leaves the view as it was.
     */
    fun loadImageWithRoundedCorners(
        imageView: ImageView,
        url: String,
        cornerRadiusDp: Float = 16f,
    ) {
        if (url.isEmpty()) return

        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            val bitmap = downloadBitmap(url)?.let { withRoundedCorners(it, cornerRadiusDp, imageView.context) }
            bitmap?.let {
                withContext(Dispatchers.Main) {
                    imageView.setImageBitmap(it)
                }
            }
        }
    }

    /**
     * Returns null on any exception, when the connection is not HTTP (the safe cast yields null),
     * or when the stream does not decode to an image.
     */
    private fun downloadBitmap(urlString: String): Bitmap? {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as? HttpURLConnection
            connection?.apply {
                doInput = true
                connect()
            }
            val input = connection?.inputStream
            input?.use {
                BitmapFactory.decodeStream(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The radius in pixels is dpRadius times density, for example 16 dp at density 3 gives 48 px.
     * A rounded rectangle is drawn into a transparent bitmap of the source's size, then SRC_IN
     * keeps source pixels only where that rectangle was drawn, so the corners end up transparent.
     */
    private fun withRoundedCorners(source: Bitmap, dpRadius: Float, context: Context): Bitmap {
        val cornerRadius = dpRadius * context.resources.displayMetrics.density
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        val rect = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, 0f, 0f, paint)

        return output
    }

    companion object {
        /**
         * Writes every extra under the keys that the lazy fields of the activity read; all
         * arguments are required, so the fallback ad ids there apply only to intents built
         * elsewhere.
         */
        fun startGameActivity(
            context: Context,
            url: String,
            logoUrl: String,
            name: String,
            bannerAdId: String,
            interstitialAdId: String,
            rewardedAdId: String,
            isRemoveAds: Boolean,
        ) {
            val intent = Intent(context, GameplayActivity::class.java)
            intent.putExtra("logoUrl", logoUrl)
            intent.putExtra("gameName", name)
            intent.putExtra("gameUrl", url)
            intent.putExtra("bannerAdId",bannerAdId)
            intent.putExtra("interstitialAdId",interstitialAdId)
            intent.putExtra("rewardedAdId", rewardedAdId)
            intent.putExtra("isRemoveAds",isRemoveAds)
            context.startActivity(intent)
        }
    }
}
