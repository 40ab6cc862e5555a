/*
 * Launches the app as Android would and prints, without asserting, the loaded URL, the first 200
 * characters of the served page, and whether the splash, watermark, progress bar and action bar
 * are showing.
 */
package com.lorradex.kwikmeduk

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does and prints what its screen holds (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launchApp().get()
        val url = shadowOf(activity.webView).lastLoadedUrl
        // A URL the client does not serve leaves every step null and prints an empty page.
        val page = activity.webView.serve(url)?.data?.reader()?.readText().orEmpty()
        fun shows(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shows" else "hidden"
        println("WebView loaded: $url")
        // Every run of whitespace collapses to one space, so the sample fits on one line.
        println("Page served:    ${page.take(200).replace(Regex("\\s+"), " ")}")
        println("Splash:         ${shows(R.id.splash_view)}")
        println("Watermark:      ${shows(R.id.watermark_view)}")
        println("Progress bar:   ${shows(R.id.progress_bar)}")
        println("Action bar:     ${if (activity.actionBar?.isShowing == true) "shows" else "hidden"}")
    }
}
