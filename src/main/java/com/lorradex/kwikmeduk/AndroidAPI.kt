/*
 * Connects page script to the activity's device features, ad calls and Downloads folder. Work that
 * needs a system answer, such as permissions, camera, picking or creating files, is started in the
 * activity, which later calls the matching on*Result method with the page's callbackId; sendResult
 * then passes the answer back. Sensors, location, ads and blob saves report through emit as named
 * events instead. The one sensorListener and the current locationListener are the only state kept
 * here, and each start call has a stop call that removes what it registered.
 */
package com.lorradex.kwikmeduk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The page's JavaScript bridge, added to the WebView as "AndroidAPI" in local mode.
 *
 * Page calls arrive off the UI thread and are handed on through runOnUiThread. Results reach the
 * page as window.onAndroidResult(callbackId, result) and events as window.onAndroidEvent(event, data).
 */
class AndroidAPI(
    private val activity: WebViewActivity,
    private val isProVersion: Boolean,
    private val adMobBridge: AdMobBridge
) {
    /**
     * Both services are looked up lazily, on the first sensor or location call, not when the
     * bridge is built.
     */
    private val sensorManager by lazy { activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    private val locationManager by lazy { activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    /**
     * The single listener now registered with locationManager, so stopLocationUpdates can remove
     * it; null while no updates run.
     */
    private var locationListener: LocationListener? = null

    /**
     * One listener serves every sensor started through startSensor, which is why stopAllSensors
     * can remove them all with one call.
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            emit("sensor", JSONObject().apply {
                put("type", event.sensor.type)
                // Each float is widened to Double, so 9.5f arrives as 9.5 but 0.1f arrives as
                // 0.10000000149011612, the float's exact value.
                put("values", JSONArray(event.values.map { it.toDouble() }))
                // SensorEvent.timestamp is in nanoseconds, not wall-clock milliseconds.
                put("timestamp", event.timestamp)
            })
        }

        // Accuracy changes are dropped; the page only gets readings.
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Reads a constructor value, so it is answered at once on the calling thread without a
     * UI-thread hop.
     */
    @JavascriptInterface
    fun isPro(): Boolean = isProVersion

    /**
     * Also answered synchronously on the calling thread, returning the activity's current value or
     * null.
     */
    @JavascriptInterface
    fun getLaunchDeepLink(): String? = activity.launchDeepLink

    @JavascriptInterface
    fun requestPermission(permission: String, callbackId: String) {
        // The answer comes back later through onPermissionResult with this same callbackId.
        activity.runOnUiThread { activity.requestPermission(permission, callbackId) }
    }

    /** [permissionsJson] is a JSON array of permission names. */
    @JavascriptInterface
    fun requestPermissions(permissionsJson: String, callbackId: String) {
        // A malformed array throws JSONException here, on the calling thread, before anything is
        // posted; ["android.permission.RECORD_AUDIO"] gives a one-element array, answered through
        // onPermissionsResult.
        val array = JSONArray(permissionsJson)
        val permissions = Array(array.length()) { array.getString(it) }
        activity.runOnUiThread { activity.requestPermissions(permissions, callbackId) }
    }

    @JavascriptInterface
    fun capturePhoto(callbackId: String) {
        // Answered through onCameraResult with a data URI, or with success false and a null
        // dataUri.
        activity.runOnUiThread { activity.capturePhoto(callbackId) }
    }

    @JavascriptInterface
    fun startCameraPreview() {
        // Preview start and stop take no callbackId and send nothing back from here.
        activity.runOnUiThread { activity.startCameraPreview() }
    }

    @JavascriptInterface
    fun stopCameraPreview() {
        activity.runOnUiThread { activity.stopCameraPreview() }
    }

    @JavascriptInterface
    fun pickFile(mimeType: String, callbackId: String) {
        // Answered through onFilePicked with the content as base64, or with an error.
        activity.runOnUiThread { activity.pickFile(mimeType, callbackId) }
    }

    @JavascriptInterface
    fun createFile(fileName: String, mimeType: String, content: String, callbackId: String) {
        // Answered through onFileWritten once the activity has written content.
        activity.runOnUiThread { activity.createFile(fileName, mimeType, content, callbackId) }
    }

    @JavascriptInterface
    fun loadBanner(unitId: String, position: String) {
        // Ad calls carry no callbackId; any outcome reaches the page as an event from adMobBridge.
        activity.runOnUiThread { adMobBridge.loadBanner(unitId, position) }
    }

    @JavascriptInterface
    fun showBanner() {
        activity.runOnUiThread { adMobBridge.showBanner() }
    }

    @JavascriptInterface
    fun hideBanner() {
        activity.runOnUiThread { adMobBridge.hideBanner() }
    }

    @JavascriptInterface
    fun loadInterstitial(unitId: String) {
        activity.runOnUiThread { adMobBridge.loadInterstitial(unitId) }
    }

    @JavascriptInterface
    fun showInterstitial() {
        activity.runOnUiThread { adMobBridge.showInterstitial() }
    }

    @JavascriptInterface
    fun loadRewarded(unitId: String) {
        activity.runOnUiThread { adMobBridge.loadRewarded(unitId) }
    }

    @JavascriptInterface
    fun showRewarded() {
        activity.runOnUiThread { adMobBridge.showRewarded() }
    }

    /**
     * A blob URL can only be read inside the page, so the page reads it as base64 and hands the
     * bytes back through saveBlob.
     */
    @JavascriptInterface
    fun downloadBlobUrl(url: String, fileName: String, mimeType: String) {
        // JSONObject.quote turns both values into valid JavaScript string literals, escaping
        // slashes too, so "text/plain" becomes "text\/plain"; the same prefix starts the success
        // and the failure call to saveBlob.
        val args = "${JSONObject.quote(fileName)}, ${JSONObject.quote(mimeType)}"
        // A blob URL is fetched in the page, read as a data URL, and cut after the first comma to
        // leave just the base64 payload, so "data:text/plain;base64,AQID" yields "AQID"; any
        // failure calls saveBlob with null data and the error text.
        val js = """
            fetch(${JSONObject.quote(url)})
                .then(function(response) { return response.blob(); })
                .then(function(blob) {
                    return new Promise(function(resolve, reject) {
                        const reader = new FileReader();
                        reader.onload = function() { resolve(reader.result); };
                        reader.onerror = function() { reject(reader.error); };
                        reader.readAsDataURL(blob);
                    });
                })
                .then(function(dataUrl) { AndroidAPI.saveBlob($args, dataUrl.substring(dataUrl.indexOf(',') + 1), null); })
                .catch(function(e) { AndroidAPI.saveBlob($args, null, String(e)); });
        """.trimIndent()
        // evaluateJavascript has to run on the UI thread, unlike the rest of this method.
        activity.runOnUiThread { activity.webView.evaluateJavascript(js, null) }
    }

    /** Saves a blob's bytes as [fileName] in the public Downloads folder and emits the outcome. */
    @JavascriptInterface
    fun saveBlob(fileName: String, mimeType: String, base64: String?, error: String?) {
        // Name and type go in first so both the success and the failure event say which file they
        // concern.
        val result = JSONObject().apply {
            put("fileName", fileName)
            put("mimeType", mimeType)
        }
        try {
            // Null data means the page could not read the blob; throwing here sends it to the same
            // catch, reporting the page's error text, or "No data" when there is none, and nothing
            // is written.
            if (base64 == null) throw IllegalStateException(error ?: "No data")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The result of mkdirs is not checked; if the folder cannot be made, the write below
            // fails and is reported.
            dir.mkdirs()
            // Only the last path segment of fileName is kept, so "a/../x.txt" becomes "x.txt"
            // directly in Downloads; an existing file with that name is overwritten.
            val file = File(dir, File(fileName).name)
            // Base64 text that cannot be decoded throws IllegalArgumentException, which the catch
            // reports as success false.
            file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
            result.put("success", true).put("path", file.absolutePath)
        } catch (e: Exception) {
            result.put("success", false).put("error", e.message)
        }
        // Runs on whatever thread called saveBlob; emit moves the script to the UI thread.
        emit("blobDownload", result)
    }

    /** Starts emitting "sensor" events for the default sensor of [type] (a Sensor.TYPE_ constant). */
    @JavascriptInterface
    fun startSensor(type: Int) {
        activity.runOnUiThread {
            val sensor = sensorManager.getDefaultSensor(type)
            // A device without that sensor gets a sensorError event carrying the requested type,
            // and nothing is registered.
            if (sensor == null) {
                emit("sensorError", JSONObject().put("type", type).put("message", "Sensor not available"))
            } else {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
    }

    @JavascriptInterface
    fun stopAllSensors() {
        // Removes sensorListener from every sensor it was registered for.
        activity.runOnUiThread { sensorManager.unregisterListener(sensorListener) }
    }

    /** Starts emitting "location" events, once the location permission is granted. */
    @JavascriptInterface
    fun startLocationUpdates() {
        activity.runOnUiThread {
            // Either fine or coarse permission is enough; only when both are missing is an error
            // emitted and nothing started.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                emit("locationError", JSONObject().put("message", "Location permission not granted"))
                return@runOnUiThread
            }
            // We are already on the UI thread, so this runs at once and drops any earlier listener
            // before the new one is added, keeping at most one active.
            stopLocationUpdates()
            // GPS is preferred when enabled; otherwise the network provider is used without
            // checking whether it is enabled.
            val provider = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                LocationManager.GPS_PROVIDER
            } else {
                LocationManager.NETWORK_PROVIDER
            }
            val listener = LocationListener { location ->
                emit("location", JSONObject().apply {
                    put("latitude", location.latitude)
                    put("longitude", location.longitude)
                    put("accuracy", location.accuracy.toDouble())
                    put("time", location.time)
                })
            }
            locationListener = listener
            // At most about one update per 1000 ms and no minimum distance, so updates keep coming
            // while standing still; the main looper delivers them on the UI thread.
            locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
        }
    }

    @JavascriptInterface
    fun stopLocationUpdates() {
        activity.runOnUiThread {
            // Calling this when nothing is running is a no-op.
            locationListener?.let { locationManager.removeUpdates(it) }
            locationListener = null
        }
    }

    fun onPermissionResult(callbackId: String, permission: String, granted: Boolean) {
        // Sends {"permission":name,"granted":true|false} to the page.
        sendResult(callbackId, JSONObject().put("permission", permission).put("granted", granted))
    }

    fun onPermissionsResult(callbackId: String, results: Map<String, Boolean>) {
        // Each name maps to its own answer, for example
        // {"results":{"android.permission.RECORD_AUDIO":false}}.
        sendResult(callbackId, JSONObject().put("results", JSONObject(results)))
    }

    fun onCameraResult(callbackId: String, success: Boolean, dataUri: String?) {
        // JSONObject.NULL keeps the key as JSON null; putting a plain null would remove the key.
        sendResult(callbackId, JSONObject().put("success", success).put("dataUri", dataUri ?: JSONObject.NULL))
    }

    fun onFilePicked(callbackId: String, base64Content: String?, error: String?) {
        sendResult(callbackId, JSONObject().apply {
            // Success follows only from whether content is present, not from whether an error was
            // given.
            put("success", base64Content != null)
            put("content", base64Content ?: JSONObject.NULL)
            put("error", error ?: JSONObject.NULL)
        })
    }

    fun onFileWritten(callbackId: String, success: Boolean, error: String?) {
        sendResult(callbackId, JSONObject().put("success", success).put("error", error ?: JSONObject.NULL))
    }

    fun emit(event: String, data: JSONObject) {
        // The guard makes this a no-op when the page has not defined onAndroidEvent; data is
        // written as its JSON text, which is a valid object literal, for example
        // onAndroidEvent("location", {"latitude":51.5,...}).
        evaluate("window.onAndroidEvent && window.onAndroidEvent(${JSONObject.quote(event)}, $data)")
    }

    private fun sendResult(callbackId: String, result: JSONObject) {
        // Same form as emit, with the quoted callbackId first, so the page can match the answer to
        // its request.
        evaluate("window.onAndroidResult && window.onAndroidResult(${JSONObject.quote(callbackId)}, $result)")
    }

    private fun evaluate(js: String) {
        // From the bridge's own thread the script is queued for the UI thread; from the UI thread
        // runOnUiThread runs it at once.
        activity.runOnUiThread { activity.webView.evaluateJavascript(js, null) }
    }
}
