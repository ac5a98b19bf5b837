// Stand-in for the Google Mobile Ads SDK's interstitial ad (see ../Ads.kt).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.admanager.AdManagerAdRequest

class InterstitialAd private constructor() : FullScreenAd() {
    /**
     * Ignores the activity and opens no screen in this stub; the real SDK shows a full-screen ad
     * until the user closes it, while here shown and dismissed arrive in one posted callback.
     */
    fun show(activity: Activity) = present {}

    companion object {
        fun load(context: Context, adUnitId: String, request: AdManagerAdRequest, loadCallback: InterstitialAdLoadCallback) =
            FullScreenAd.load(adUnitId, loadCallback) { InterstitialAd() }
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
