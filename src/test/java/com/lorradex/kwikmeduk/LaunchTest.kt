/*
 * Launches the app from its launcher intent and checks that the WebView loads the bundled index
 * page from the asset host, and that the app's own client serves it as HTML with the bundled text.
 */
package com.lorradex.kwikmeduk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherIntentLoadsTheBundledPage() {
        val webView = launchApp().get().webView
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", url)
        val page = webView.serve(url)!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("This page is bundled with the app"))
    }
}
