/*
 * Exercises AdMobBridge on a launched activity under Robolectric. Each test builds a bridge from a
 * config and records every event it reports as one short string, then runs the main looper,
 * immediately or over simulated seconds, so loads and timed triggers happen. The tests cover
 * banner placement at start, the interval and page-count triggers for interstitials, the frequency
 * cap, dropping an ad after a failed show, the rewarded flow, missing configuration, and that
 * destroy stops the timer.
 */
package com.lorradex.kwikmeduk

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdMobBridgeTest {
    private val activity = launchApp().get()
    /**
     * Entries read "event type reason/message", for example "adSkipped interstitial
     * frequency_capped"; trim removes the trailing space when the last parts are empty.
     */
    private val events = mutableListOf<String>()

    private fun bridge(config: WebViewActivity.DisplayConfig): AdMobBridge {
        val bridge = AdMobBridge(activity, config) { event, data: JSONObject ->
            events += "$event ${data.optString("type")} ${data.optString("reason")}${data.optString("message")}".trim()
        }
        // Runs the work posted during construction, so start-time loads are already recorded when
        // the test first looks.
        idleMain()
        return bridge
    }

    /**
     * Enables all three formats; by default the interval and page-count triggers and interstitial
     * auto-loading are off, while rewarded always auto-loads.
     */
    private fun adsOn(
        interstitialIntervalSeconds: Int = 0,
        interstitialPageCount: Int = 0,
        autoLoadInterstitial: Boolean = false
    ) = WebViewActivity.DisplayConfig(
        admobEnabled = true,
        admobAppId = "app-id",
        admobBannerEnabled = true,
        admobBannerUnitId = "banner-unit",
        admobBannerPosition = "top",
        admobShowBannerOnStart = true,
        admobInterstitialEnabled = true,
        admobInterstitialUnitId = "interstitial-unit",
        admobAutoLoadInterstitial = autoLoadInterstitial,
        admobInterstitialIntervalSeconds = interstitialIntervalSeconds,
        admobInterstitialPageCount = interstitialPageCount,
        admobRewardedEnabled = true,
        admobRewardedUnitId = "rewarded-unit",
        admobAutoLoadRewarded = true
    )

    /**
     * Moves the main looper's clock forward, running every delayed task that falls due.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun bannerIsLoadedAndShownAtStartAtItsPosition() {
        bridge(adsOn())
        // No interstitial loads at start because adsOn leaves autoLoadInterstitial false.
        assertEquals(listOf("adLoaded banner", "adLoaded rewarded"), events)
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        // single also requires that exactly one AdView was added to the content frame.
        val banner = (0 until content.childCount).map { content.getChildAt(it) }.single { it is AdView }
        assertEquals(View.VISIBLE, banner.visibility)
        // Position "top" gives Gravity.TOP.
        assertEquals(Gravity.TOP, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun intervalTickShowsTheInterstitialAndTheCapSkipsAnotherShow() {
        val bridge = bridge(adsOn(interstitialIntervalSeconds = 30, autoLoadInterstitial = true))
        assertEquals(listOf("adLoaded banner", "adLoaded interstitial", "adLoaded rewarded"), events)
        events.clear()
        // After 30 simulated seconds the timer shows the preloaded interstitial, which is shown
        // and then dismissed.
        idleFor(30)
        assertEquals(listOf("adShowedFullScreenContent interstitial", "adDismissed interstitial"), events)
        events.clear()
        // A show asked for right after the timed one is refused with reason frequency_capped.
        bridge.showInterstitial()
        assertEquals(listOf("adSkipped interstitial frequency_capped"), events)
    }

    @Test
    fun everyNthPageLoadLoadsThenShowsTheInterstitial() {
        val bridge = bridge(adsOn(interstitialPageCount = 2))
        events.clear()
        // With a count of 2 the first page load does nothing.
        bridge.onPageLoaded()
        idleMain()
        assertEquals(emptyList<String>(), events)
        bridge.onPageLoaded()
        idleMain()
        // The second page load is a trigger, but with nothing loaded it only loads an ad.
        assertEquals(listOf("adLoaded interstitial"), events)
        repeat(2) { bridge.onPageLoaded() }
        idleMain()
        // Loads three and four: the third does nothing and the fourth, the next multiple of 2,
        // shows the ad loaded earlier, so "adLoaded" still appears only once.
        assertEquals(listOf("adLoaded interstitial", "adShowedFullScreenContent interstitial", "adDismissed interstitial"), events)
    }

    @Test
    fun failedShowDropsTheAdSoTheNextTriggerLoadsAFreshOne() {
        // A count of 1 makes every page load a trigger, and auto-loading means an ad is ready.
        val bridge = bridge(adsOn(interstitialPageCount = 1, autoLoadInterstitial = true))
        events.clear()
        // Finishing the activity makes the next show fail with "Activity is not showing".
        activity.finish()
        bridge.onPageLoaded()
        idleMain()
        assertEquals(listOf("adFailedToShow interstitial Activity is not showing"), events)
        events.clear()
        bridge.onPageLoaded()
        idleMain()
        // The next trigger loads a new ad instead of retrying the one that failed to show.
        assertEquals(listOf("adLoaded interstitial"), events)
    }

    @Test
    fun rewardedShowGivesTheReward() {
        val bridge = bridge(adsOn())
        events.clear()
        bridge.showRewarded()
        idleMain()
        // The reward event is recorded before the shown and dismissed events.
        assertEquals(listOf("rewardEarned reward", "adShowedFullScreenContent rewarded", "adDismissed rewarded"), events)
    }

    @Test
    fun adsOffAnswerNotConfigured() {
        // Leaving out the app id and the other units means nothing is loaded at start, and a later
        // load is answered with "AdMob not configured".
        val bridge = bridge(WebViewActivity.DisplayConfig(admobEnabled = true, admobBannerEnabled = true, admobBannerUnitId = "banner-unit"))
        assertEquals(emptyList<String>(), events)
        bridge.loadInterstitial("interstitial-unit")
        assertEquals(listOf("adFailedToLoad interstitial AdMob not configured"), events)
    }

    @Test
    fun destroyStopsTheTick() {
        bridge(adsOn(interstitialIntervalSeconds = 1)).destroy()
        events.clear()
        idleFor(5)
        // At a 1-second interval, five simulated seconds after destroy bring no events at all.
        assertEquals(emptyList<String>(), events)
    }
}
