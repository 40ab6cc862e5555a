/*
 * Hosts a WebView that loads either a remote URL or bundled assets served over an https origin,
 * set up from a JSON config read once in onCreate. Page requests for permissions, camera, file
 * pick and file write store a callback id in a pending field, launch an Activity Result contract,
 * then clear the field and answer through AndroidAPI, doing file and image work on new threads and
 * posting results back to the UI thread. A WebViewClient tracks each page load against a 20-second
 * timeout, sends non-web schemes to external apps, and after every finished page re-sends the deep
 * link and injects a blob-download hook.
 */
package com.lorradex.kwikmeduk

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.webkit.WebViewAssetLoader
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val TAG = "WebViewActivity"
/**
 * A load must reach onPageFinished or a main-frame error within 20 s of onPageStarted, otherwise
 * onPageLoadTimedOut shows the timeout message.
 */
private const val PAGE_LOAD_TIMEOUT_MS = 20000L

/**
 * Result launchers are created as property initializers, so they are registered before the
 * activity starts, which the Activity Result API requires.
 */
class WebViewActivity : ComponentActivity() {

    /**
     * Readable from outside but assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
        private set
    private lateinit var progressBar: ProgressBar
    private lateinit var splashView: ImageView
    private lateinit var previewView: PreviewView

    private lateinit var androidApi: AndroidAPI
    /**
     * Stays null in url mode, which makes shouldInterceptRequest fall through to normal network
     * loading.
     */
    private var assetLoader: WebViewAssetLoader? = null
    private lateinit var adMobBridge: AdMobBridge

    // File chooser callback (for WebView <input type="file">)
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered in onCreate, still before the activity starts; WebViewChromeClient launches it
     * with a chooser intent and its result answers filePathCallback.
     */
    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>

    /**
     * Each pending field holds one in-flight request; a second request of the same kind before the
     * result arrives overwrites the stored id, and the result then goes to the newer caller.
     */
    private var pendingPermissionCallbackId: String? = null
    private var pendingPermission: String? = null
    private var pendingPermissionsCallbackId: String? = null
    private var pendingCameraCallbackId: String? = null
    private var pendingPhotoFile: File? = null
    private var pendingFileCallbackId: String? = null
    private var pendingWriteCallbackId: String? = null
    private var pendingWriteContent: String? = null
    /**
     * Set false on each page start and true on finish or failure; the timeout runnable checks it
     * so a timer that fires after the load ended does nothing.
     */
    private var pageLoadFinished = false
    private val pageLoadHandler = Handler(Looper.getMainLooper())
    private val pageLoadTimeoutRunnable = Runnable {
        onPageLoadTimedOut()
    }
    /**
     * Data URI of the intent that launched or last re-delivered to the activity; emitDeepLink
     * sends it after every finished page, not only the first.
     */
    var launchDeepLink: String? = null
        private set

    /**
     * Single-thread executor created in onCreate and shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Forwards the granted flag with the permission stored by requestPermission, then clears both;
     * a result with no pending id is dropped.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val callbackId = pendingPermissionCallbackId ?: return@registerForActivityResult
            androidApi.onPermissionResult(callbackId, pendingPermission ?: "", granted)
            pendingPermissionCallbackId = null
            pendingPermission = null
        }

    private val multiplePermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grantResults ->
            val callbackId = pendingPermissionsCallbackId ?: return@registerForActivityResult
            androidApi.onPermissionsResult(callbackId, grantResults)
            pendingPermissionsCallbackId = null
        }

    /**
     * Used only for the config's launch-time permissions; the result is ignored, so the page is
     * not told what was granted.
     */
    private val launchPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /**
     * Reads and clears the pending state first so a later capturePhoto starts clean; on success
     * the photo is decoded, re-compressed as JPEG at quality 85 and base64-encoded off the UI
     * thread, then delivered as a data URI.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val callbackId = pendingCameraCallbackId
            val photoFile = pendingPhotoFile
            pendingCameraCallbackId = null
            pendingPhotoFile = null
            if (callbackId == null) return@registerForActivityResult

            if (success && photoFile != null && photoFile.exists()) {
                Thread {
                    try {
                        val bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
                        val baos = ByteArrayOutputStream()
                        // If decodeFile returns null nothing is written, and success is still
                        // reported with an empty payload.
                        bitmap?.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                        val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                        val dataUri = "data:image/jpeg;base64,$base64"
                        runOnUiThread { androidApi.onCameraResult(callbackId, true, dataUri) }
                    } catch (e: Exception) {
                        runOnUiThread { androidApi.onCameraResult(callbackId, false, null) }
                    }
                }.start()
                return@registerForActivityResult
            }

            // Reached when the capture was cancelled or the photo file is missing.
            androidApi.onCameraResult(callbackId, false, null)
        }

    /**
     * A null uri means the picker was cancelled; otherwise the content is read and base64-encoded
     * on a new thread, and any exception's message is sent back as the error.
     */
    private val pickFileLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val callbackId = pendingFileCallbackId
            pendingFileCallbackId = null
            if (callbackId == null) return@registerForActivityResult
            if (uri == null) {
                androidApi.onFilePicked(callbackId, null, "Cancelled")
                return@registerForActivityResult
            }

            Thread {
                try {
                    // readUriContent returns null for schemes other than file and content, which
                    // is reported as success with null content.
                    val content = readUriContent(uri)
                    runOnUiThread { androidApi.onFilePicked(callbackId, content, null) }
                } catch (e: Exception) {
                    runOnUiThread { androidApi.onFilePicked(callbackId, null, e.message) }
                }
            }.start()
        }

    /**
     * Writes the content stored by createFile as UTF-8 into the chosen document on a new thread; a
     * cancelled picker or missing content reports failure with "Cancelled".
     */
    private val createDocumentLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            val callbackId = pendingWriteCallbackId
            val content = pendingWriteContent
            pendingWriteCallbackId = null
            pendingWriteContent = null
            if (callbackId == null) return@registerForActivityResult
            if (uri == null || content == null) {
                androidApi.onFileWritten(callbackId, false, "Cancelled")
                return@registerForActivityResult
            }

            Thread {
                try {
                    // When openOutputStream returns null nothing is written, yet success is
                    // reported.
                    contentResolver.openOutputStream(uri)?.use { out ->
                        out.write(content.toByteArray(Charsets.UTF_8))
                    }
                    runOnUiThread { androidApi.onFileWritten(callbackId, true, null) }
                } catch (e: Exception) {
                    runOnUiThread { androidApi.onFileWritten(callbackId, false, e.message) }
                }
            }.start()
        }

    /**
     * Handed to AdMobBridge before androidApi exists; the isInitialized check drops any event
     * emitted before AndroidAPI is constructed.
     */
    private val jsEventEmitter: (String, JSONObject) -> Unit = { event, data ->
        if (::androidApi.isInitialized) {
            androidApi.emit(event, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        cameraExecutor = Executors.newSingleThreadExecutor()

        // File chooser launcher
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            filePathCallback = null
            val data = result.data
            // On RESULT_OK a multi-select comes from clipData and a single pick from data, e.g.
            // three files give an array of three URIs; anything else passes null, which WebView
            // treats as a cancelled choice.
            val uris: Array<Uri>? = if (result.resultCode == RESULT_OK && data != null) {
                data.clipData?.let { clip ->
                    Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                } ?: data.data?.let { arrayOf(it) }
            } else null
            callback.onReceiveValue(uris)
        }

        // Parse config for display settings
        val config = readDisplayConfig()

        // Apply orientation
        when (config.orientation) {
            "portrait" -> requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "auto" -> requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }

        // Apply keepScreenOn
        if (config.keepScreenOn) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Runs before setContentView; an unparsable colour string is ignored and the theme's bar
        // colour stays.
        applyPrimaryColor(config.primaryColor, config.showActionBar)

        setContentView(R.layout.activity_webview)

        if (!config.showActionBar) {
            // Acts on the framework action bar; when the theme has none the safe call does
            // nothing.
            actionBar?.hide()
        }

        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Hides both status and navigation bars; a swipe shows them transiently.
        if (!config.showHeader) {
            insetsController.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress_bar)
        splashView = findViewById(R.id.splash_view)
        previewView = findViewById(R.id.preview_view)
        val watermarkView = findViewById<TextView>(R.id.watermark_view)
        watermarkView.visibility = if (config.showWatermark) View.VISIBLE else View.GONE

        adMobBridge = AdMobBridge(this, config, jsEventEmitter)
        androidApi = AndroidAPI(this, config.isPro, adMobBridge)

        // Pads the WebView by system bars, display cutout and keyboard, plus the action bar height
        // when shown, and consumes the insets. Example: a 24 px top inset and a 168 px action bar
        // give top padding 192.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { view, windowInsets ->
            val bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime()
            )
            val actionBarOffset = if (config.showActionBar) getActionBarHeight() else 0
            view.setPadding(
                bars.left,
                bars.top + actionBarOffset,
                bars.right,
                bars.bottom
            )
            WindowInsetsCompat.CONSUMED
        }
        // Posted so insets are requested again once the view is attached and laid out.
        webView.post {
            ViewCompat.requestApplyInsets(webView)
        }

        // Back order: close a visible camera preview, else go back in WebView history, else
        // disable this callback and re-dispatch so the default back handling runs.
        onBackPressedDispatcher.addCallback(this) {
            if (previewView.isVisible) {
                stopCameraPreview()
            } else if (webView.canGoBack()) {
                webView.goBack()
            } else {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }

        // Any mode value other than "url" is treated as local assets.
        val isUrlMode = config.mode == "url"

        // Resolve WebView settings from config
        val wvSettings = config.webViewSettings

        val ws = webView.settings
        ws.javaScriptEnabled = wvSettings.javaScriptEnabled
        ws.domStorageEnabled = wvSettings.domStorageEnabled
        // Database storage follows the DOM storage flag; there is no separate config key for it.
        ws.databaseEnabled = wvSettings.domStorageEnabled
        // In url mode file and content access, file-URL cross-origin access and mixed content are
        // forced off whatever the config says.
        ws.allowFileAccess = !isUrlMode && wvSettings.allowFileAccess
        ws.allowContentAccess = !isUrlMode && wvSettings.allowContentAccess
        ws.allowUniversalAccessFromFileURLs = !isUrlMode && wvSettings.allowUniversalAccessFromFileURLs
        ws.allowFileAccessFromFileURLs = !isUrlMode && wvSettings.allowFileAccessFromFileURLs
        ws.useWideViewPort = wvSettings.useWideViewPort
        ws.loadWithOverviewMode = wvSettings.loadWithOverviewMode
        ws.setSupportZoom(wvSettings.builtInZoomControls)
        ws.builtInZoomControls = wvSettings.builtInZoomControls
        ws.displayZoomControls = wvSettings.displayZoomControls
        ws.cacheMode = wvSettings.cacheMode
        ws.mixedContentMode = if (!isUrlMode) wvSettings.mixedContentMode else
            android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Blank or null leaves WebView's own user agent.
        if (!wvSettings.userAgent.isNullOrBlank()) {
            ws.userAgentString = wvSettings.userAgent
        }
        // 100 is the WebView default, so only other values are written.
        if (wvSettings.textZoom != 100) {
            ws.textZoom = wvSettings.textZoom
        }
        @Suppress("DEPRECATION")
        ws.setGeolocationEnabled(wvSettings.geolocationEnabled)

        // Local mode serves the app's assets folder under /assets/ and exposes AndroidAPI to page
        // scripts; url mode adds no bridge, so page code that looks for AndroidAPI finds nothing.
        if (!isUrlMode) {
            assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
                .build()

            webView.addJavascriptInterface(androidApi, "AndroidAPI")
        }

        webView.webViewClient = object : WebViewClient() {
            // Removing before posting keeps a single pending timer per load, restarting the 20 s
            // window on each page start.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageLoadFinished = false
                progressBar.visibility = View.VISIBLE
                pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
                pageLoadHandler.postDelayed(pageLoadTimeoutRunnable, PAGE_LOAD_TIMEOUT_MS)
                Log.d(TAG, "WebView page started: $url")
            }

            // Runs for every finished page, so the deep link and the interceptor are sent each
            // time; the interceptor's own window flag stops it adding a second listener within one
            // document.
            override fun onPageFinished(view: WebView?, url: String?) {
                pageLoadFinished = true
                pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
                progressBar.visibility = View.GONE
                emitDeepLink()
                injectBlobDownloadInterceptor()
                if (::adMobBridge.isInitialized) {
                    adMobBridge.onPageLoaded()
                }
                Log.d(TAG, "WebView page finished: $url")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Log.d(
                    TAG,
                    "WebView error on ${request?.url}: ${error?.description} (${error?.errorCode})"
                )
                // Subresource failures only log; a main-frame error ends the load and shows the
                // message.
                if (request?.isForMainFrame == true) {
                    onPageLoadFailed("Sayfa yüklenirken bir hata oluştu: ${error?.description}")
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Log.d(TAG, "WebView HTTP error on ${request?.url}: ${errorResponse?.statusCode}")
                if (request?.isForMainFrame == true) {
                    onPageLoadFailed("Sayfa yüklenirken sunucu hatası: ${errorResponse?.statusCode}")
                }
            }

            // Returning true cancels the WebView navigation after an external app was launched;
            // false lets WebView load the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleExternalNavigation(request?.url)
            }

            // Only URLs matching the asset loader's domain and path are answered from assets;
            // everything else goes to the network.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url ?: return super.shouldInterceptRequest(view, request)
                assetLoader?.let { loader ->
                    loader.shouldInterceptRequest(url)?.let { return it }
                }
                return super.shouldInterceptRequest(view, request)
            }
        }
        webView.webChromeClient = WebViewChromeClient(wvSettings, this)
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (url.startsWith("blob:")) {
                return@setDownloadListener
            }
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading file…")
            request.setTitle(
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The name is guessed from URL, Content-Disposition and mime type, e.g. a URL ending
            // in /report.pdf gives report.pdf, saved in the public Downloads folder.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Enqueue failures are swallowed, so the page gets no signal either way.
            try {
                dm.enqueue(request)
            } catch (_: Exception) {
            }
        }

        // Splash screen: show image for 2 seconds if present
        if (config.hasSplash) {
            // Reads www/splash.png from assets and hides it after 2000 ms; if the file is missing
            // or unreadable the splash stays hidden.
            try {
                splashView.setImageDrawable(null)
                val ims = assets.open("www/splash.png")
                val d = Drawable.createFromStream(ims, null)
                splashView.setImageDrawable(d)
                splashView.visibility = View.VISIBLE
                Handler(Looper.getMainLooper()).postDelayed({
                    splashView.visibility = View.GONE
                }, 2000)
            } catch (e: Exception) {
                splashView.visibility = View.GONE
            }
        }

        // Local mode loads index.html through the asset loader's https origin rather than a file
        // URL.
        val targetUrl = if (isUrlMode) config.url else "https://appassets.androidplatform.net/assets/www/index.html"
        webView.post { webView.loadUrl(targetUrl) }

        // Read after the load is posted; the page receives it when onPageFinished calls
        // emitDeepLink.
        launchDeepLink = intent?.data?.toString()
        requestLaunchPermissions(config.permissions)
    }



    /**
     * Calls window.onDeepLink only if the page defined it; JSONObject.quote turns the URL into a
     * JS string literal, e.g. a"b becomes "a\"b".
     */
    private fun emitDeepLink() {
        val url = launchDeepLink ?: return
        val js = "window.onDeepLink && window.onDeepLink(${JSONObject.quote(url)})"
        webView.evaluateJavascript(js, null)
    }

    /**
     * setIntent keeps getIntent current; the new link is sent to the current page at once and
     * again after the next page finishes.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        launchDeepLink = intent.data?.toString()
        if (::webView.isInitialized) {
            emitDeepLink()
        }
    }

    /**
     * Stops sensors and location updates whenever the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        androidApi.stopAllSensors()
        androidApi.stopLocationUpdates()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending timeout so it cannot fire against a destroyed activity.
        pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
        cameraExecutor.shutdown()
        if (::adMobBridge.isInitialized) {
            adMobBridge.destroy()
        }
    }

    /**
     * Stores the id and permission for permissionLauncher's result handler, which clears them.
     */
    fun requestPermission(permission: String, callbackId: String) {
        pendingPermissionCallbackId = callbackId
        pendingPermission = permission
        permissionLauncher.launch(permission)
    }

    fun requestPermissions(permissions: Array<String>, callbackId: String) {
        pendingPermissionsCallbackId = callbackId
        multiplePermissionsLauncher.launch(permissions)
    }

    /**
     * Each capture targets a new timestamped file in cacheDir, shared with the camera app through
     * the packageName.fileprovider authority; if the URI cannot be built the pending state is
     * cleared and failure reported at once.
     */
    fun capturePhoto(callbackId: String) {
        try {
            val photoFile = File(cacheDir, "capture_${System.currentTimeMillis()}.jpg")
            photoFile.parentFile?.mkdirs()
            pendingPhotoFile = photoFile
            pendingCameraCallbackId = callbackId
            val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", photoFile)
            takePictureLauncher.launch(uri)
        } catch (e: Exception) {
            pendingCameraCallbackId = null
            pendingPhotoFile = null
            androidApi.onCameraResult(callbackId, false, null)
        }
    }

    /**
     * Returns silently without camera permission. unbindAll drops earlier use cases, and the
     * back-camera preview is bound to this activity's lifecycle, so it stops with the activity.
     */
    fun startCameraPreview() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        previewView.visibility = View.VISIBLE
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview)
            } catch (e: Exception) {
                previewView.visibility = View.GONE
            }
        }, ContextCompat.getMainExecutor(this))
    }

    fun stopCameraPreview() {
        previewView.visibility = View.GONE
        try {
            // get() blocks until the provider is ready; errors are ignored because the preview is
            // already hidden.
            val cameraProvider = ProcessCameraProvider.getInstance(this).get()
            cameraProvider.unbindAll()
        } catch (_: Exception) {}
    }

    fun pickFile(mimeType: String, callbackId: String) {
        pendingFileCallbackId = callbackId
        // The single mimeType becomes OpenDocument's one-entry filter.
        pickFileLauncher.launch(arrayOf(mimeType))
    }

    fun createFile(fileName: String, mimeType: String, content: String, callbackId: String) {
        pendingWriteCallbackId = callbackId
        pendingWriteContent = content
        // fileName is only the suggested title; the user picks the final location and name.
        createDocumentLauncher.launch(fileName)
    }

    /**
     * Keeps only permissions that need a runtime prompt on this SDK and drops duplicates, e.g.
     * CAMERA, CAMERA, INTERNET becomes just CAMERA.
     */
    private fun requestLaunchPermissions(permissions: List<String>) {
        if (permissions.isEmpty()) {
            return
        }

        val dangerousPermissions = permissions.mapNotNull { toRuntimePermission(it) }.distinct()
        if (dangerousPermissions.isEmpty()) {
            return
        }

        launchPermissionsLauncher.launch(dangerousPermissions.toTypedArray())
    }

    /**
     * Returns the permission when it must be requested at runtime on this device, else null:
     * POST_NOTIFICATIONS only from API 33, ACTIVITY_RECOGNITION from API 29, storage permissions
     * only up to API 28, and unlisted permissions never.
     */
    private fun toRuntimePermission(permission: String): String? = when (permission) {
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION -> permission
        Manifest.permission.POST_NOTIFICATIONS -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permission else null
        }
        Manifest.permission.ACTIVITY_RECOGNITION -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) permission else null
        }
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) permission else null
        }
        else -> null
    }

    /**
     * Color.parseColor accepts forms like #RRGGBB and #AARRGGBB; other strings throw and are
     * ignored.
     */
    private fun applyPrimaryColor(colorString: String, showActionBar: Boolean) {
        try {
            val color = Color.parseColor(colorString)
            if (showActionBar) {
                actionBar?.setBackgroundDrawable(ColorDrawable(color))
            }
        } catch (_: IllegalArgumentException) {
        }
    }

    /**
     * Uses the measured bar height once laid out; before that, falls back to the theme's
     * actionBarSize, e.g. 56dp at density 3 gives 168 px, or 0 if the attribute is absent.
     */
    private fun getActionBarHeight(): Int {
        val currentHeight = actionBar?.height
        if (currentHeight != null && currentHeight > 0) {
            return currentHeight
        }

        val typedValue = TypedValue()
        return if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
        } else {
            0
        }
    }

    /**
     * These defaults apply only when parsing fails entirely; readDisplayConfig passes its own
     * per-field fallbacks, which differ for primaryColor.
     */
    data class DisplayConfig(
        val mode: String = "local",
        val url: String = "",
        val showHeader: Boolean = true,
        val showActionBar: Boolean = true,
        val keepScreenOn: Boolean = false,
        val orientation: String = "portrait",
        val primaryColor: String = "#2196F3",
        val hasSplash: Boolean = false,
        val showWatermark: Boolean = false,
        val isPro: Boolean = false,
        val permissions: List<String> = emptyList(),
        val webViewSettings: WebViewSettings = WebViewSettings(),
        val admobEnabled: Boolean = false,
        val admobAppId: String = "",
        val admobBannerUnitId: String = "",
        val admobInterstitialUnitId: String = "",
        val admobRewardedUnitId: String = "",
        val admobBannerPosition: String = "bottom",
        val admobShowBannerOnStart: Boolean = false,
        val admobTestDeviceIds: List<String> = emptyList(),
        val admobAutoLoadInterstitial: Boolean = false,
        val admobAutoLoadRewarded: Boolean = false,
        val admobUseTestAds: Boolean = false,
        val admobBannerEnabled: Boolean = false,
        val admobInterstitialEnabled: Boolean = false,
        val admobRewardedEnabled: Boolean = false,
        val admobInterstitialIntervalSeconds: Int = 0,
        val admobInterstitialPageCount: Int = 0
    )

    /**
     * Same defaults as parseWebViewSettings' fallbacks, used as-is when the config has no
     * webViewSettings object.
     */
    data class WebViewSettings(
        val javaScriptEnabled: Boolean = true,
        val domStorageEnabled: Boolean = true,
        val allowFileAccess: Boolean = false,
        val allowContentAccess: Boolean = false,
        val allowUniversalAccessFromFileURLs: Boolean = true,
        val allowFileAccessFromFileURLs: Boolean = true,
        val builtInZoomControls: Boolean = true,
        val displayZoomControls: Boolean = false,
        val useWideViewPort: Boolean = true,
        val loadWithOverviewMode: Boolean = true,
        val cacheMode: Int = android.webkit.WebSettings.LOAD_DEFAULT,
        val mixedContentMode: Int = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
        val userAgent: String? = null,
        val textZoom: Int = 100,
        val geolocationEnabled: Boolean = false
    )

    /**
     * Any failure reading or parsing, including both config files missing, yields an all-default
     * DisplayConfig, so the activity still starts in local mode.
     */
    private fun readDisplayConfig(): DisplayConfig {
        return try {
            val json = readConfigJson()
            val obj = JSONObject(json)
            DisplayConfig(
                mode = obj.optString("mode", "local"),
                url = obj.optString("url", ""),
                showHeader = obj.optBoolean("showHeader", true),
                showActionBar = obj.optBoolean("showActionBar", true),
                keepScreenOn = obj.optBoolean("keepScreenOn", false),
                orientation = obj.optString("orientation", "portrait"),
                primaryColor = obj.optString("primaryColor", "#00E5CC"),
                hasSplash = obj.optBoolean("hasSplash", false),
                showWatermark = obj.optBoolean("showWatermark", false),
                isPro = obj.optBoolean("isPro", false),
                permissions = parsePermissions(obj.optJSONArray("permissions")),
                webViewSettings = parseWebViewSettings(obj.optJSONObject("webViewSettings")),
                admobEnabled = obj.optBoolean("admobEnabled", false),
                admobAppId = obj.optString("admobAppId", ""),
                admobBannerUnitId = obj.optString("admobBannerUnitId", ""),
                admobInterstitialUnitId = obj.optString("admobInterstitialUnitId", ""),
                admobRewardedUnitId = obj.optString("admobRewardedUnitId", ""),
                admobBannerPosition = obj.optString("admobBannerPosition", "bottom"),
                admobShowBannerOnStart = obj.optBoolean("admobShowBannerOnStart", false),
                admobTestDeviceIds = parseTestDeviceIds(obj.optJSONArray("admobTestDeviceIds")),
                admobAutoLoadInterstitial = obj.optBoolean("admobAutoLoadInterstitial", false),
                admobAutoLoadRewarded = obj.optBoolean("admobAutoLoadRewarded", false),
                admobUseTestAds = obj.optBoolean("admobUseTestAds", false),
                admobBannerEnabled = obj.optBoolean("admobBannerEnabled", false),
                admobInterstitialEnabled = obj.optBoolean("admobInterstitialEnabled", false),
                admobRewardedEnabled = obj.optBoolean("admobRewardedEnabled", false),
                admobInterstitialIntervalSeconds = obj.optInt("admobInterstitialIntervalSeconds", 0),
                admobInterstitialPageCount = obj.optInt("admobInterstitialPageCount", 0)
            )
        } catch (_: Exception) {
            DisplayConfig()
        }
    }

    /**
     * Prefers the encrypted www/runtime.cache; a missing file or failed decryption falls back to
     * plain www/config.json, whose own failure propagates to readDisplayConfig.
     */
    private fun readConfigJson(): String {
        return try {
            assets.open("www/runtime.cache").use { stream ->
                String(ConfigCrypto.decryptConfig(stream), Charsets.UTF_8)
            }
        } catch (_: Exception) {
            assets.open("www/config.json").use { stream ->
                stream.reader().readText()
            }
        }
    }

    /**
     * Missing keys take the same defaults as WebViewSettings; a blank or missing userAgent becomes
     * null so the WebView keeps its own.
     */
    private fun parseWebViewSettings(obj: JSONObject?): WebViewSettings {
        if (obj == null) return WebViewSettings()
        return WebViewSettings(
            javaScriptEnabled = obj.optBoolean("javaScriptEnabled", true),
            domStorageEnabled = obj.optBoolean("domStorageEnabled", true),
            allowFileAccess = obj.optBoolean("allowFileAccess", false),
            allowContentAccess = obj.optBoolean("allowContentAccess", false),
            allowUniversalAccessFromFileURLs = obj.optBoolean("allowUniversalAccessFromFileURLs", true),
            allowFileAccessFromFileURLs = obj.optBoolean("allowFileAccessFromFileURLs", true),
            builtInZoomControls = obj.optBoolean("builtInZoomControls", true),
            displayZoomControls = obj.optBoolean("displayZoomControls", false),
            useWideViewPort = obj.optBoolean("useWideViewPort", true),
            loadWithOverviewMode = obj.optBoolean("loadWithOverviewMode", true),
            cacheMode = obj.optInt("cacheMode", android.webkit.WebSettings.LOAD_DEFAULT),
            mixedContentMode = obj.optInt("mixedContentMode", android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE),
            userAgent = obj.optString("userAgent").takeIf { it.isNotBlank() },
            textZoom = obj.optInt("textZoom", 100),
            geolocationEnabled = obj.optBoolean("geolocationEnabled", false)
        )
    }

    /**
     * Skips blank entries but keeps order and duplicates; requestLaunchPermissions removes
     * duplicates later.
     */
    private fun parsePermissions(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val permission = array.optString(index)
                if (permission.isNotBlank()) add(permission)
            }
        }
    }

    /**
     * Skips blank entries; order and duplicates are kept.
     */
    private fun parseTestDeviceIds(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val testDeviceId = array.optString(index)
                if (testDeviceId.isNotBlank()) add(testDeviceId)
            }
        }
    }

    /**
     * Loads the whole content into memory and encodes it as base64 without line breaks; only file
     * and content schemes are read, others give null.
     */
    private fun readUriContent(uri: Uri): String? {
        return when (uri.scheme) {
            "file" -> {
                val path = uri.path ?: return null
                Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
            }
            "content" -> contentResolver.openInputStream(uri)?.use { input ->
                Base64.encodeToString(input.readBytes(), Base64.NO_WRAP)
            }
            else -> null
        }
    }

    /**
     * Adds a capture-phase click listener for links with a download attribute whose href is a
     * blob: URL; it cancels the default action and passes URL, file name and type to
     * AndroidAPI.downloadBlobUrl, with fallbacks "download" and application/octet-stream. The
     * window flag makes repeated injection into one document a no-op.
     */
    private fun injectBlobDownloadInterceptor() {
        val js = """
            (function() {
                if (window.__lorraDexBlobDownloadInterceptor) return;
                window.__lorraDexBlobDownloadInterceptor = true;
                document.addEventListener('click', function(e) {
                    const a = e.target.closest ? e.target.closest('a[download]') : null;
                    if (!a || typeof a.href !== 'string' || !a.href.startsWith('blob:')) return;
                    e.preventDefault();
                    e.stopPropagation();
                    if (typeof AndroidAPI !== 'undefined' && AndroidAPI.downloadBlobUrl) {
                        AndroidAPI.downloadBlobUrl(a.href, a.download || 'download', a.type || 'application/octet-stream');
                    }
                }, true);
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /**
     * Marks the load as ended so a pending timeout does nothing, hides progress and splash, then
     * logs and shows the message as a long toast.
     */
    private fun onPageLoadFailed(message: String) {
        pageLoadFinished = true
        pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
        progressBar.visibility = View.GONE
        splashView.visibility = View.GONE
        Log.e(TAG, message)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun onPageLoadTimedOut() {
        // Guards against a timer that fires after the load has already ended.
        if (pageLoadFinished) return
        onPageLoadFailed("Sayfa zaman aşımına uğradı. Lütfen internet bağlantınızı kontrol edin veya daha küçük bir HTML dosyası deneyin.")
    }

    /**
     * Scheme is lowercased, so HTTPS matches too. intent, mailto, tel, market and any unknown
     * scheme go to external apps; http(s) stays in the WebView except Play Store hosts. A failed
     * launch returns false and the WebView then tries the URL itself.
     */
    private fun handleExternalNavigation(uri: Uri?): Boolean {
        if (uri == null) return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false

        return when (scheme) {
            "intent" -> handleIntentUrl(uri.toString())
            "mailto" -> launchExternalApp(Intent(Intent.ACTION_SENDTO, uri))
            "market" -> launchExternalApp(uri, preferredPackage = "com.android.vending")
            "tel" -> launchExternalApp(Intent(Intent.ACTION_DIAL, uri))
            "http", "https" -> {
                val host = uri.host?.lowercase(Locale.ROOT) ?: return false
                // A substring match, so any host containing these names also goes to the store
                // app.
                if (host.contains("play.google.com") || host.contains("market.android.com")) {
                    launchExternalApp(uri, preferredPackage = "com.android.vending")
                } else {
                    false
                }
            }
            else -> launchExternalApp(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Launches the intent's target app when its package is installed; otherwise opens
     * browser_fallback_url, else the Play Store page for the package, else leaves the URL to
     * WebView. Parse errors return false.
     */
    private fun handleIntentUrl(urlString: String): Boolean {
        return try {
            val intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME)
            val packageName = intent.getPackage()
            if (packageName != null && isPackageInstalled(packageName)) {
                launchExternalApp(intent)
            } else {
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    ?: intent.getStringExtra("S.browser_fallback_url")
                when {
                    !fallbackUrl.isNullOrBlank() -> launchExternalApp(Uri.parse(fallbackUrl))
                    packageName != null -> launchExternalApp(
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName"),
                        preferredPackage = "com.android.vending"
                    )
                    else -> false
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun launchExternalApp(uri: Uri, preferredPackage: String? = null): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        return launchExternalApp(intent, preferredPackage)
    }

    private fun launchExternalApp(intent: Intent, preferredPackage: String? = null): Boolean {
        return try {
            // The intent is pinned to the preferred package only when that package is installed;
            // otherwise any handler may open it, and a missing handler's exception becomes false.
            if (!preferredPackage.isNullOrBlank() && isPackageInstalled(preferredPackage)) {
                intent.setPackage(preferredPackage)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * API 33 and up uses the PackageInfoFlags overload, older versions the int one; a missing
     * package throws NameNotFoundException, which maps to false.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
