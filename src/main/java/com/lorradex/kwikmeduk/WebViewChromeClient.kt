/*
 * Supplies the WebView's chrome callbacks: page console messages go to logcat, geolocation
 * requests are answered from the config's geolocationEnabled flag, and file inputs are served
 * through the activity's fileChooserLauncher. The WebView's file callback is kept on the activity,
 * whose launcher result delivers the chosen URIs and clears it.
 */
package com.lorradex.kwikmeduk

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebViewChromeClient(
    private val settings: WebViewActivity.WebViewSettings,
    private val activity: WebViewActivity
) : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
        if (message != null) {
            Log.d("WebViewActivity", "JS console [${message.messageLevel()}] ${message.sourceId()}:${message.lineNumber()} - ${message.message()}")
        }
        return super.onConsoleMessage(message)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        if (settings.geolocationEnabled) {
            // The third argument false means the decision is not retained, so the origin can be
            // asked again later.
            callback?.invoke(origin, true, false)
        } else {
            callback?.invoke(origin, false, false)
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // An older unanswered callback is completed with null before being replaced, so the
        // WebView never waits on it.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback

        val acceptTypes = fileChooserParams?.acceptTypes?.takeIf { it.isNotEmpty() } ?: arrayOf("*/*")
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = acceptTypes.firstOrNull { it.isNotBlank() } ?: "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
        }

        return try {
            // Returning true means the callback is answered later by the launcher result; on
            // launch failure the stored callback is cleared and false returned.
            activity.fileChooserLauncher.launch(Intent.createChooser(intent, "Choose file"))
            true
        } catch (e: Exception) {
            activity.filePathCallback = null
            false
        }
    }
}
