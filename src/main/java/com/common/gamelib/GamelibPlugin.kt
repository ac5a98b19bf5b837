/*
 * Passes game and ad settings, along with the held Activity, to
 * GameplayActivity.startGameActivity.
 */
package com.common.gamelib

import android.app.Activity

class GamelibPlugin( val activity: Activity) {

    // Start the game activity
    fun loadGameActivity(
        gameUrl: String,
        gameName: String,
        logoUrl: String,
        bannerAdId: String,
        interstitialAdId: String,
        rewardedAdId: String,
        isRemoveAds: Boolean
    ) {

        // The call takes logoUrl before gameName, the reverse of this method's own parameter
        // order.
        GameplayActivity.startGameActivity(activity, gameUrl, logoUrl, gameName,bannerAdId,interstitialAdId, rewardedAdId, isRemoveAds)
    }

}
