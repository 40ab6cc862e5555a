// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
// It holds only the members that AdMobBridge calls and serves no real ads: a load succeeds for a
// non-blank ad unit id and fails with a LoadAdError for a blank one.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

/** What a load of a blank ad unit id fails with. */
internal fun blankAdUnitIdError() = LoadAdError(1, "Ad unit id is blank", "com.google.android.gms.ads")

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}

/**
 * What the interstitial and rewarded stand-ins share: a show calls showed, then dismissed, or
 * fails when the activity is finishing or destroyed.
 */
abstract class FullScreenAdStandIn(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun failedToShow(activity: Activity): Boolean {
        if (!activity.isFinishing && !activity.isDestroyed) return false
        fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(3, "Activity is not showing", "com.google.android.gms.ads"))
        return true
    }

    /**
     * Dismisses right after showing and never calls impression or clicked, whereas the real SDK
     * dismisses only when the user closes the ad.
     */
    protected fun present() {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()
        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { this.testDeviceIds = testDeviceIds.toList() }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

object MobileAds {
    /**
     * Stored but never read here.
     */
    private var requestConfiguration = RequestConfiguration.Builder().build()

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Reports completion at once, synchronously, rather than after the SDK finishes
        // initializing.
        listener.onInitializationComplete(InitializationStatus())
    }
}

/** A banner: a grey strip of the ad size's height once loaded. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /**
     * Succeeds or fails synchronously with no network request, unlike the real SDK's asynchronous
     * load.
     */
    fun loadAd(request: AdRequest) {
        if (adUnitId.isBlank()) {
            adListener?.onAdFailedToLoad(blankAdUnitIdError())
            return
        }
        minimumHeight = ((adSize ?: AdSize.BANNER).height * resources.displayMetrics.density).toInt()
        setBackgroundColor(Color.LTGRAY)
        adListener?.onAdLoaded()
    }

    fun destroy() {
        adListener = null
    }
}
