// Stand-in for the Google Mobile Ads SDK's rewarded ads; see ../Ads.kt. A show hands its listener
// a reward, then calls showed and dismissed, or fails on a finishing activity.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAdStandIn
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.blankAdUnitIdError

class RewardItem(val type: String, val amount: Int)

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd private constructor(adUnitId: String) : FullScreenAdStandIn(adUnitId) {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        if (failedToShow(activity)) return
        // Grants a fixed reward before showing, while the real SDK grants the configured reward
        // once the user earns it.
        listener.onUserEarnedReward(RewardItem("reward", 1))
        present()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            if (adUnitId.isBlank()) callback.onAdFailedToLoad(blankAdUnitIdError()) else callback.onAdLoaded(RewardedAd(adUnitId))
        }
    }
}
