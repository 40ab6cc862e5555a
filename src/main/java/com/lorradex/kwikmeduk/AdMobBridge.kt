/*
 * Connects the hosting activity to Google Mobile Ads. It reads the display configuration,
 * initializes the SDK, and loads and shows banner, interstitial and rewarded ads. Each outcome is
 * reported through the emit callback as an event name with a JSON payload. Every view or ad
 * operation is posted to the main looper through runOnUiThread, so public calls return before the
 * work runs. The three nullable ad fields hold the loaded ads: load callbacks fill them, and the
 * full-screen callback clears them. Interstitials share one time interval across manual shows, a
 * repeating auto-show timer and a page-load counter.
 */
package com.lorradex.kwikmeduk

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import org.json.JSONObject

/**
 * Google Mobile Ads (AdMob) integration for WebViewActivity.
 */
class AdMobBridge(
    private val activity: WebViewActivity,
    private val config: WebViewActivity.DisplayConfig,
    private val emit: (event: String, data: JSONObject) -> Unit
) {
    /**
     * All ad work and the auto-show timer run through this handler on the main looper, and destroy
     * relies on it to cancel pending ticks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the banner made by the latest loadBanner; each reload detaches and destroys it before
     * creating a new one.
     */
    private var bannerAdView: AdView? = null
    /**
     * Null means no interstitial is ready, which makes showInterstitial emit adFailedToShow and
     * makes the page and timer triggers load instead.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null

    /**
     * Epoch milliseconds of the last requested show; starting at zero lets the first show pass the
     * interval check.
     */
    private var lastInterstitialShowTime: Long = 0L
    /**
     * Counts page loads toward admobInterstitialPageCount and resets to zero each time the
     * threshold is reached.
     */
    private var pageLoadCounter: Int = 0

    /**
     * Resolved position read by attachBanner for gravity; loadBanner only ever sets it to top or
     * bottom.
     */
    private var bannerPosition: String = "bottom"

    /**
     * Kept as a single instance so removeCallbacks in destroy can find and cancel the posted tick.
     */
    private val autoShowRunnable = object : Runnable {
        override fun run() {
            autoShowInterstitialTick()
        }
    }

    /**
     * When this is false, setUp does nothing and each load method emits adFailedToLoad instead of
     * sending a request.
     */
    private fun isEnabled(): Boolean =
        config.admobEnabled && config.admobAppId.isNotBlank()

    /**
     * Each id getter returns the unit id only when that format is enabled and the id is non-blank,
     * otherwise null, so callers skip the format with ?.let.
     */
    private fun getBannerId(): String? =
        if (config.admobBannerEnabled && config.admobBannerUnitId.isNotBlank()) {
            config.admobBannerUnitId
        } else {
            null
        }

    private fun getInterstitialId(): String? =
        if (config.admobInterstitialEnabled && config.admobInterstitialUnitId.isNotBlank()) {
            config.admobInterstitialUnitId
        } else {
            null
        }

    private fun getRewardedId(): String? =
        if (config.admobRewardedEnabled && config.admobRewardedUnitId.isNotBlank()) {
            config.admobRewardedUnitId
        } else {
            null
        }

    init {
        setUp()
    }

    private fun setUp() {
        if (!isEnabled()) return

        // Test device ids are registered before initialize and before any request is built.
        if (config.admobTestDeviceIds.isNotEmpty()) {
            MobileAds.setRequestConfiguration(
                RequestConfiguration.Builder()
                    .setTestDeviceIds(config.admobTestDeviceIds)
                    .build()
            )
        }

        // The completion callback is empty, so the loads below are queued without waiting for
        // initialization to finish.
        MobileAds.initialize(activity) {}

        getBannerId()?.let { unitId ->
            loadBanner(unitId, config.admobBannerPosition)
            if (config.admobShowBannerOnStart) {
                showBanner()
            }
        }

        getInterstitialId()?.let { unitId ->
            if (config.admobAutoLoadInterstitial) {
                loadInterstitial(unitId)
            }
            // The timer starts even when auto-load is off, because each tick loads the ad if none
            // is ready.
            scheduleAutoShowInterstitial()
        }

        getRewardedId()?.let { unitId ->
            if (config.admobAutoLoadRewarded) {
                loadRewarded(unitId)
            }
        }
    }

    fun loadBanner(adUnitId: String, position: String) {
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob not configured", "banner")
            return
        }
        runOnUiThread {
            // The previous banner is detached and destroyed first, so at most one AdView is held
            // at a time.
            removeBanner()
            // Unknown values fall back to the configured position, and anything other than top
            // there becomes bottom. For example, position center with config top gives top.
            bannerPosition = when (position) {
                "top" -> "top"
                "bottom" -> "bottom"
                else -> if (config.admobBannerPosition == "top") "top" else "bottom"
            }
            val adView = AdView(activity).apply {
                this.adUnitId = adUnitId
                setAdSize(AdSize.BANNER)
            }
            bannerAdView = adView
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    emit("adLoaded", adEventJson("banner", adUnitId))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    emit("adFailedToLoad", adEventJson("banner", adUnitId).apply {
                        put("code", error.code)
                        put("message", error.message)
                    })
                }
            }
            // Loading does not attach the view; it is added to the layout only by showBanner.
            adView.loadAd(buildAdRequest())
        }
    }

    fun showBanner() {
        runOnUiThread {
            // Returns quietly when no banner was loaded, with no event emitted.
            val adView = bannerAdView ?: return@runOnUiThread
            // Prefers the activity's content FrameLayout and falls back to the web view's parent.
            // If neither is a FrameLayout, the banner is marked visible but stays unattached.
            val container = activity.findViewById<FrameLayout>(android.R.id.content)
                ?: (activity.findViewById<android.view.View>(R.id.webview)?.parent as? FrameLayout)
            container?.let { attachBanner(it, adView) }
            adView.visibility = android.view.View.VISIBLE
        }
    }

    fun hideBanner() {
        runOnUiThread {
            // GONE leaves the view attached, so a later showBanner only makes it visible again.
            bannerAdView?.visibility = android.view.View.GONE
        }
    }

    /**
     * Runs only inside posted blocks on the main thread. The view is detached before destroy, and
     * the field is cleared so showBanner has nothing stale to attach.
     */
    private fun removeBanner() {
        bannerAdView?.let { adView ->
            (adView.parent as? FrameLayout)?.removeView(adView)
            adView.destroy()
        }
        bannerAdView = null
    }

    private fun attachBanner(root: FrameLayout, adView: AdView) {
        // Skips views that already have a parent, so repeated showBanner calls don't add the
        // banner twice.
        if (adView.parent != null) return
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = if (bannerPosition == "top") Gravity.TOP else Gravity.BOTTOM
            // Converts eight density-independent pixels to pixels; at density 2.75 that is 22 px
            // on every side.
            val margin = (8 * activity.resources.displayMetrics.density).toInt()
            setMargins(margin, margin, margin, margin)
        }
        root.addView(adView, lp)
    }

    fun loadInterstitial(adUnitId: String) {
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob not configured", "interstitial")
            return
        }
        runOnUiThread {
            InterstitialAd.load(
                activity,
                adUnitId,
                buildAdRequest(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        // The callback is attached here so that dismissal or a failed show clears
                        // this reference.
                        interstitialAd = ad
                        ad.fullScreenContentCallback = fullScreenCallback("interstitial", adUnitId)
                        emit("adLoaded", adEventJson("interstitial", adUnitId))
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        interstitialAd = null
                        emit("adFailedToLoad", adEventJson("interstitial", adUnitId).apply {
                            put("code", error.code)
                            put("message", error.message)
                        })
                    }
                }
            )
        }
    }

    fun showInterstitial() {
        // The cap is checked on the caller's thread before posting, and the skip event carries an
        // empty unit id.
        if (!canShowInterstitialNow()) {
            emit("adSkipped", adEventJson("interstitial", "").apply {
                put("reason", "frequency_capped")
            })
            return
        }
        runOnUiThread {
            val ad = interstitialAd
            if (ad != null) {
                // The time is recorded when the show is requested, so the interval counts from
                // this point.
                lastInterstitialShowTime = System.currentTimeMillis()
                ad.show(activity)
            } else {
                emit("adFailedToShow", adEventJson("interstitial", "").apply {
                    put("message", "Interstitial not loaded")
                })
            }
        }
    }

    private fun canShowInterstitialNow(): Boolean {
        // Example: 60 seconds gives 60000 ms. A show 45000 ms after the last one fails, while one
        // at 60000 ms or later passes. Zero or a negative value disables the cap.
        val intervalMs = config.admobInterstitialIntervalSeconds * 1000L
        if (intervalMs <= 0L) return true
        val now = System.currentTimeMillis()
        return (now - lastInterstitialShowTime) >= intervalMs
    }

    /**
     * With a zero or negative interval no timer runs, so only the page counter and manual calls
     * show interstitials.
     */
    private fun scheduleAutoShowInterstitial() {
        val intervalMs = config.admobInterstitialIntervalSeconds * 1000L
        if (intervalMs <= 0L) return
        mainHandler.postDelayed(autoShowRunnable, intervalMs)
    }

    /**
     * Each tick shows the ready ad once the interval has passed, or starts a load if none is
     * ready, then reschedules itself. Rescheduling stops when getInterstitialId returns null.
     */
    private fun autoShowInterstitialTick() {
        val unitId = getInterstitialId() ?: return
        if (canShowInterstitialNow()) {
            if (interstitialAd != null) {
                showInterstitial()
            } else {
                loadInterstitial(unitId)
            }
        }
        scheduleAutoShowInterstitial()
    }

    /**
     * With a page count of 3, the third call triggers and resets the counter, so the sixth
     * triggers next. A triggered show can still be skipped by the time cap.
     */
    fun onPageLoaded() {
        val everyN = config.admobInterstitialPageCount
        if (everyN <= 0) return
        pageLoadCounter++
        if (pageLoadCounter >= everyN) {
            pageLoadCounter = 0
            getInterstitialId()?.let { unitId ->
                if (interstitialAd != null) {
                    showInterstitial()
                } else {
                    // This only loads; the ad is shown at a later trigger, not when the load
                    // finishes.
                    loadInterstitial(unitId)
                }
            }
        }
    }

    fun loadRewarded(adUnitId: String) {
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob not configured", "rewarded")
            return
        }
        runOnUiThread {
            RewardedAd.load(
                activity,
                adUnitId,
                buildAdRequest(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                        ad.fullScreenContentCallback = fullScreenCallback("rewarded", adUnitId)
                        emit("adLoaded", adEventJson("rewarded", adUnitId))
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        rewardedAd = null
                        emit("adFailedToLoad", adEventJson("rewarded", adUnitId).apply {
                            put("code", error.code)
                            put("message", error.message)
                        })
                    }
                }
            )
        }
    }

    /**
     * Rewarded shows have no frequency cap and no isEnabled check.
     */
    fun showRewarded() {
        runOnUiThread {
            val ad = rewardedAd
            if (ad != null) {
                // The reward payload holds only the reward type and amount, without the ad type or
                // unit id.
                ad.show(activity) { reward ->
                    emit("rewardEarned", JSONObject().apply {
                        put("type", reward.type)
                        put("amount", reward.amount)
                    })
                }
            } else {
                emit("adFailedToShow", adEventJson("rewarded", "").apply {
                    put("message", "Rewarded ad not loaded")
                })
            }
        }
    }

    /**
     * Timer removal happens at once, while the banner and ad references are released later in a
     * posted block.
     */
    fun destroy() {
        mainHandler.removeCallbacks(autoShowRunnable)
        runOnUiThread {
            removeBanner()
            interstitialAd = null
            rewardedAd = null
        }
    }

    /**
     * Every load uses a plain request with no extras.
     */
    private fun buildAdRequest(): AdRequest = AdRequest.Builder().build()

    private fun fullScreenCallback(type: String, adUnitId: String) = object : com.google.android.gms.ads.FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            emit("adShowedFullScreenContent", adEventJson(type, adUnitId))
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            emit("adFailedToShow", adEventJson(type, adUnitId).apply {
                put("code", error.code)
                put("message", error.message)
            })
            // A used ad can't be shown again, so the reference is cleared and a later trigger loads
            // a fresh one.
            when (type) {
                "interstitial" -> interstitialAd = null
                "rewarded" -> rewardedAd = null
            }
        }

        // The dismissed ad is dropped and not reloaded here; the next page or timer trigger
        // performs the load.
        override fun onAdDismissedFullScreenContent() {
            emit("adDismissed", adEventJson(type, adUnitId))
            when (type) {
                "interstitial" -> interstitialAd = null
                "rewarded" -> rewardedAd = null
            }
        }

        override fun onAdImpression() {}

        override fun onAdClicked() {}
    }

    /**
     * Base payload shared by all ad events; show paths and configuration errors pass an empty unit
     * id.
     */
    private fun adEventJson(type: String, adUnitId: String) = JSONObject().apply {
        put("type", type)
        put("adUnitId", adUnitId)
    }

    private fun emitAdError(event: String, message: String, type: String) {
        emit(event, adEventJson(type, "").apply { put("message", message) })
    }

    /**
     * Always posts, even when already on the main thread, so the action runs after the current
     * message finishes.
     */
    private fun runOnUiThread(action: () -> Unit) {
        mainHandler.post(action)
    }
}
