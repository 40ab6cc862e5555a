// Stand-in for the Google Mobile Ads SDK's interstitial ads; see ../Ads.kt. A show calls showed,
// then dismissed, or fails on a finishing activity.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAdStandIn
import com.google.android.gms.ads.blankAdUnitIdError

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor(adUnitId: String) : FullScreenAdStandIn(adUnitId) {
    fun show(activity: Activity) {
        if (!failedToShow(activity)) present()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            if (adUnitId.isBlank()) callback.onAdFailedToLoad(blankAdUnitIdError()) else callback.onAdLoaded(InterstitialAd(adUnitId))
        }
    }
}
