/*
 * Test host: launchApp starts WebViewActivity from the package's launcher intent and settles the
 * main looper. ScriptRecorder, a WebView shadow, records each evaluated script so tests can read
 * them through WebView.scripts or wait for one with awaitScript. PageRequest and serve let a test
 * ask the app's WebViewClient for a resource the way the engine would.
 */
package com.lorradex.kwikmeduk

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The host's part, as Android plays it: the launcher intent, the main looper and the WebView engine. */
fun launchApp(): ActivityController<WebViewActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // setup runs the activity through create, start and resume; idling afterwards runs what those
    // steps posted.
    val controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
    idleMain()
    return controller
}

/**
 * Runs every task now due on the main looper without moving its clock.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Keeps every script that the app has the WebView evaluate (robolectric.properties installs it). */
@Implements(WebView::class)
class ScriptRecorder : ShadowWebView() {
    // Kept per WebView shadow, in evaluation order.
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps ShadowWebView's own record, such as lastEvaluatedJavascript, up to
        // date.
        super.evaluateJavascript(script, callback)
    }
}

val WebView.scripts: List<String> get() = Shadow.extract<ScriptRecorder>(this).scripts

/** Runs the main looper until a script that contains [text] has been evaluated, for work done on other threads. */
fun WebView.awaitScript(text: String): String {
    // Up to 500 rounds of 10 ms, about five seconds of real time; each round idles the looper so
    // work posted from other threads runs.
    repeat(500) {
        idleMain()
        // Returns the newest match, so a repeated callback gives its latest script.
        scripts.lastOrNull { text in it }?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("No script with $text in $scripts")
}

/** A page request as the WebView engine makes it. */
class PageRequest(private val url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** What the app's WebViewClient serves for [url], as the engine would ask for it. */
fun WebView.serve(url: String): WebResourceResponse? =
    shadowOf(this).webViewClient.shouldInterceptRequest(this, PageRequest(url))
