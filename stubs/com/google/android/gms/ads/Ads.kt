// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve whole: only the members gamelib calls.
// No network and no real ads: a blank ad unit id fails to load, any other loads, and every callback is posted to
// the main looper, to come later as the SDK's do.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.admanager.AdManagerAdRequest

internal const val DOMAIN = "com.google.android.gms.ads"

internal fun deliver(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

internal fun invalidUnit(adUnitId: String) =
    if (adUnitId.isBlank()) LoadAdError(1, "Invalid ad unit id: '$adUnitId'", DOMAIN) else null

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "{ Code: $code, Message: $message, Domain: $domain }"
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)

        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, BANNER.height)
    }
}

open class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

/** A grey box of the ad size in place of a banner. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adListener = AdListener()
    private var destroyed = false

    fun setAdSize(adSize: AdSize) {
        minimumHeight = (adSize.height * resources.displayMetrics.density).toInt()
        setBackgroundColor(Color.LTGRAY)
    }

    fun loadAd(request: AdManagerAdRequest) = deliver {
        if (destroyed) return@deliver
        val error = invalidUnit(adUnitId)
        if (error != null) adListener.onAdFailedToLoad(error) else adListener.onAdLoaded()
    }

    /** No refresh runs here to pause or resume. */
    fun pause() {}
    fun resume() {}

    /** A destroyed banner reports nothing more. */
    fun destroy() {
        destroyed = true
    }
}

open class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

/** What interstitial and rewarded ads share here: a load by unit id, and one showing an ad, closed at once. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    protected fun present(beforeDismiss: () -> Unit) {
        val again = shown
        shown = true
        deliver {
            val callback = fullScreenContentCallback
            if (again) {
                callback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown.", DOMAIN))
            } else {
                callback?.onAdShowedFullScreenContent()
                callback?.onAdImpression()
                beforeDismiss()
                callback?.onAdDismissedFullScreenContent()
            }
        }
    }

    companion object {
        internal fun <AdT> load(adUnitId: String, callback: AdLoadCallback<AdT>, create: () -> AdT) = deliver {
            val error = invalidUnit(adUnitId)
            if (error != null) callback.onAdFailedToLoad(error) else callback.onAdLoaded(create())
        }
    }
}
