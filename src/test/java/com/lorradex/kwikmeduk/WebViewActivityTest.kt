/*
 * Checks WebViewActivity against the shipped config: start settings, splash timing, permissions
 * asked at launch, page-load progress and error toasts, routing of external links, downloads, deep
 * links, back navigation, the file chooser and geolocation prompts. The activity's WebViewClient
 * and WebChromeClient callbacks are called directly with crafted requests, and time is moved on
 * through the main looper.
 */
package com.lorradex.kwikmeduk

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import org.hamcrest.CoreMatchers.containsString
import org.hamcrest.CoreMatchers.hasItem
import org.hamcrest.CoreMatchers.not
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val controller = launchApp()
    private val activity = controller.get()
    private val webView = activity.webView
    /**
     * The client the activity installed, taken from the shadow so its callbacks can be called
     * directly.
     */
    private val client: WebViewClient = shadowOf(webView).webViewClient
    private val pageUrl = "https://appassets.androidplatform.net/assets/www/index.html"

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun shippedConfigIsAppliedAtStart() {
        // The shipped config asks for portrait, keep-screen-on, a visible action bar and the
        // watermark.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(activity.actionBar!!.isShowing)
        assertTrue(visible(R.id.watermark_view))
    }

    @Test
    fun splashShowsForTwoSeconds() {
        assertTrue(visible(R.id.splash_view))
        // Two simulated seconds are enough to hide the splash.
        idleFor(2)
        assertFalse(visible(R.id.splash_view))
    }

    @Test
    fun onlyRuntimePermissionsFromConfigAreAskedAtLaunch() {
        // The launch request holds exactly these two permissions, in this order.
        assertArrayEquals(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun pageLoadShowsProgressAndToastsTimeoutsAndMainFrameErrors() {
        client.onPageStarted(webView, pageUrl, null)
        assertTrue(visible(R.id.progress_bar))
        client.onPageFinished(webView, pageUrl)
        // Progress shows when a load starts and hides when it finishes.
        assertFalse(visible(R.id.progress_bar))

        client.onPageStarted(webView, pageUrl, null)
        idleFor(20)
        // A load that has not finished after 20 simulated seconds shows the timeout toast.
        assertThat(ShadowToast.getTextOfLatestToast(), containsString("zaman aşımına"))

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(webView, PageRequest("https://cdn.example.com/app.js", mainFrame = false), error)
        // An error on a subresource shows no toast: the count stays at the single timeout toast.
        assertEquals(1, ShadowToast.shownToastCount())
        client.onReceivedError(webView, PageRequest(pageUrl), error)
        // A main-frame error shows a toast that includes the error's description.
        assertThat(ShadowToast.getTextOfLatestToast(), containsString("net::ERR_NAME_NOT_RESOLVED"))
        client.onReceivedHttpError(webView, PageRequest(pageUrl), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        // An HTTP error on the main frame shows a toast with its status code, here 404.
        assertThat(ShadowToast.getTextOfLatestToast(), containsString("sunucu hatası: 404"))
    }

    @Test
    fun externalLinksLeaveTheWebViewAndHttpStays() {
        val packageManager = shadowOf(activity.packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        packageManager.installPackage(PackageInfo().apply { packageName = "com.example.scanner" })
        // Otherwise nextStartedActivity would return the launch request before any activity
        // started by a link.
        shadowOf(activity).clearNextStartedActivities() // the launch permission request
        fun open(url: String): Intent? {
            // open asserts that shouldOverrideUrlLoading returns true exactly when an activity was
            // started.
            val handled = client.shouldOverrideUrlLoading(webView, PageRequest(url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(handled, started != null)
            return started
        }

        // tel: links open the dialer and mailto: links a SENDTO intent.
        assertEquals(Intent.ACTION_DIAL, open("tel:+441234567")!!.action)
        assertEquals(Intent.ACTION_SENDTO, open("mailto:help@example.com")!!.action)
        // Store links, in both the market: and https form, go to the store package installed
        // above.
        assertEquals("com.android.vending", open("market://details?id=com.example.app")!!.`package`)
        assertEquals("com.android.vending", open("https://play.google.com/store/apps/details?id=com.example.app")!!.`package`)
        // An intent: link whose package is installed is started directly.
        assertEquals("com.example.scanner", open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")!!.`package`)
        // A missing package with browser_fallback_url opens the decoded fallback URL.
        assertEquals(
            "https://example.com/get",
            open("intent://scan/#Intent;scheme=zxing;package=com.missing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fget;end")!!.dataString
        )
        // A missing package without a fallback opens the store page for that package.
        assertEquals(
            "https://play.google.com/store/apps/details?id=com.missing",
            open("intent://scan/#Intent;scheme=zxing;package=com.missing;end")!!.dataString
        )
        // An intent: link without a package or fallback is not handled and starts nothing.
        assertNull(open("intent://scan/#Intent;scheme=zxing;end"))
        // Ordinary https links stay inside the WebView.
        assertNull(open("https://example.com/page.html"))
    }

    @Test
    fun httpDownloadGoesToDownloadManagerAndBlobToThePage() {
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val listener = shadowOf(webView).downloadListener
        listener.onDownloadStart("blob:https://appassets.androidplatform.net/42", "UA", "", "text/plain", 4)
        // Blob URLs never reach DownloadManager; the page reads them instead.
        assertEquals(0, downloads.requestCount)

        listener.onDownloadStart("https://example.com/files/get?id=1", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 100)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // The file name comes from the Content-Disposition header, not the URL, and is used as
        // title and Downloads destination.
        assertEquals("report.pdf", request.title)
        assertEquals("https://example.com/files/get?id=1", request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))
    }

    @Test
    fun deepLinkReachesThePageWhenItFinishesAndNewIntentsAtOnce() {
        val deepLinked = Robolectric.buildActivity(
            WebViewActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("kwikmed://item/5"))
        ).setup().get()
        val view = deepLinked.webView
        val call = "window.onDeepLink && window.onDeepLink(\"kwikmed:\\/\\/item\\/5\")"
        // The deep link waits until the page has finished loading.
        assertThat(view.scripts, not(hasItem(call)))
        shadowOf(view).webViewClient.onPageFinished(view, pageUrl)
        assertThat(view.scripts, hasItem(call))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("kwikmed://item/6")))
        // On an already-running activity a new intent reaches the page at once.
        assertEquals("window.onDeepLink && window.onDeepLink(\"kwikmed:\\/\\/item\\/6\")", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun backClosesPreviewThenGoesBackThenFinishes() {
        // Camera permission is granted so the preview can actually start.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.startCameraPreview()
        idleMain()
        assertTrue(visible(R.id.preview_view))
        // Back first closes the preview, then goes back in history while it can, then finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(visible(R.id.preview_view))

        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserAnswersPickedUrisOrNull() {
        val chromeClient = shadowOf(webView).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        }
        fun choose(resultCode: Int, data: Intent?): Array<Uri>? {
            // Starts as an empty array, so a null answer can only come from the chooser callback.
            var answer: Array<Uri>? = arrayOf()
            assertTrue(chromeClient.onShowFileChooser(webView, ValueCallback { answer = it }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            // The chooser wraps the picker as EXTRA_INTENT; its type and multi-select come from
            // params.
            val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("image/*", picker.type)
            assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return answer
        }
        val first = Uri.parse("content://media/external/images/1")
        val second = Uri.parse("content://media/external/images/2")

        // One pick arrives as data, several as clipData in order, and a cancel answers null.
        assertArrayEquals(arrayOf(first), choose(Activity.RESULT_OK, Intent().setData(first)))
        val both = Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } }
        assertArrayEquals(arrayOf(first, second), choose(Activity.RESULT_OK, both))
        assertNull(choose(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun geolocationFollowsTheConfig() {
        var allowed: Boolean? = null
        val callback = android.webkit.GeolocationPermissions.Callback { _, allow, _ -> allowed = allow }
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(pageUrl, callback)
        // The shipped config allows geolocation; a client built with geolocationEnabled false
        // denies it.
        assertEquals(true, allowed)
        WebViewChromeClient(WebViewActivity.WebViewSettings(geolocationEnabled = false), activity)
            .onGeolocationPermissionsShowPrompt(pageUrl, callback)
        assertEquals(false, allowed)
    }
}
