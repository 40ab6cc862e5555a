/*
 * Calls the AndroidAPI bridge of a launched activity as the page would, then plays the system's
 * part, such as the permission screen, camera, pickers, sensors and location, through Robolectric
 * shadows. Each test checks the script the bridge hands to the WebView, found with awaitScript
 * because some answers arrive from other threads. Covers permission answers, photo capture and
 * cancel, file pick and create, ad calls with ads off, sensor and location events until pause, and
 * saving blobs to Downloads.
 */
package com.lorradex.kwikmeduk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.hamcrest.CoreMatchers.containsString
import org.junit.Assert.assertThat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AndroidAPITest {
    private val controller = launchApp()
    private val activity = controller.get()
    private val webView = activity.webView
    /**
     * This is the instance the activity registered under "AndroidAPI", so its scripts reach this
     * webView.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidAPI") as AndroidAPI

    /** Answers the activity that the app started last for a result, as the system would. */
    private fun answerStartedActivity(resultCode: Int, data: Intent? = null): Intent {
        // Idling first lets the posted runOnUiThread work actually start the activity being
        // answered.
        idleMain()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    /** Answers the permission request that the app made last, as the system's permission screen would. */
    private fun answerPermissionRequest(result: Int) {
        idleMain()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Robolectric handles a permission request as an activity started for a result, with the
        // names in this extra.
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Every name gets the same answer, so two names with DENIED give [DENIED, DENIED].
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
    }

    @Test
    fun permissionResultsReachThePageCallback() {
        // Without answering this request first, the next request read below would be the launch
        // one and not the camera one.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED) // the launch list's request
        bridge.requestPermission(Manifest.permission.CAMERA, "granted")
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        // Matching on the quoted callbackId finds this request's answer among all recorded
        // scripts.
        assertThat(webView.awaitScript("\"granted\""), containsString("{\"permission\":\"android.permission.CAMERA\",\"granted\":true}"))

        bridge.requestPermissions("[\"android.permission.RECORD_AUDIO\"]", "denied")
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        assertThat(webView.awaitScript("\"denied\""), containsString("{\"results\":{\"android.permission.RECORD_AUDIO\":false}}"))
    }

    @Test
    fun capturedPictureComesBackAsJpegDataUriAndCancelAsFailure() {
        bridge.capturePhoto("photo")
        idleMain()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The activity's output URI names a file in cacheDir; writing a PNG there plays the
        // camera's part.
        File(activity.cacheDir, output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        // A PNG goes in and a JPEG data URI comes out, so the captured image is re-encoded before
        // it is sent.
        assertThat(webView.awaitScript("\"photo\""), containsString("\"success\":true,\"dataUri\":\"data:image\\/jpeg;base64,\\/9j\\/"))

        bridge.capturePhoto("cancelled")
        answerStartedActivity(Activity.RESULT_CANCELED)
        // A cancelled capture gives success false with dataUri as JSON null, not a missing key.
        assertThat(webView.awaitScript("\"cancelled\""), containsString("{\"success\":false,\"dataUri\":null}"))
    }

    @Test
    fun pickedFileComesBackAsBase64() {
        val picked = File(activity.cacheDir, "picked.bin").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        bridge.pickFile("*/*", "pick")
        answerStartedActivity(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The bytes 1, 2, 3, 4 encode to "AQIDBA==".
        assertThat(webView.awaitScript("\"pick\""), containsString("\"content\":\"AQIDBA==\""))
    }

    @Test
    fun createdFileHoldsTheContent() {
        val document = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        val written = ByteArrayOutputStream()
        // Everything the activity writes to this document URI lands in written.
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        bridge.createFile("note.txt", "text/plain", "hello", "create")
        val intent = answerStartedActivity(Activity.RESULT_OK, Intent().setData(document))
        // The suggested name reaches the document creator as EXTRA_TITLE.
        assertEquals("note.txt", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertThat(webView.awaitScript("\"create\""), containsString("{\"success\":true,\"error\":null}"))
        assertEquals("hello", written.toString())
    }

    @Test
    fun adCallWithAdsOffReachesThePageAsNotConfigured() {
        bridge.loadBanner("banner-unit", "top")
        val event = webView.awaitScript("adFailedToLoad")
        // The default launch has ads off, so the call is answered as an event, not through a
        // callbackId.
        assertTrue(event.startsWith("window.onAndroidEvent && window.onAndroidEvent(\"adFailedToLoad\""))
        assertThat(event, containsString("\"message\":\"AdMob not configured\""))
    }

    @Test
    fun sensorReadingsAndLocationsReachThePageUntilPause() {
        val sensorManager = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val reading = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 9.5f, 0f)).setTimestamp(1).build()
        // Registered with the shadow manager so getDefaultSensor can find it.
        sensorManager.addSensor(accelerometer)
        bridge.startSensor(Sensor.TYPE_ACCELEROMETER)
        idleMain()
        sensorManager.sendSensorEventToListeners(reading)
        // The accelerometer's type number is 1, and the readings arrive as plain numbers.
        assertThat(webView.awaitScript("\"sensor\""), containsString("{\"type\":1,\"values\":[0,9.5,0]"))

        // Granted first; without it startLocationUpdates would emit locationError.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        bridge.startLocationUpdates()
        idleMain()
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12 })
        assertThat(webView.awaitScript("\"location\""), containsString("\"latitude\":51.5,\"longitude\":-0.12"))

        // After pause, neither a new reading nor a new location adds a script, so pausing removed
        // both listeners.
        controller.pause()
        val before = webView.scripts.size
        sensorManager.sendSensorEventToListeners(reading)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.0 })
        idleMain()
        assertEquals(before, webView.scripts.size)
    }

    @Test
    fun blobBytesLandInDownloadsUnderItsName() {
        bridge.downloadBlobUrl("blob:https://appassets.androidplatform.net/1234", "report.txt", "text/plain")
        val pageScript = webView.awaitScript("fetch(")
        // The name and mime type are quoted into the page script, with the slash escaped.
        assertThat(pageScript, containsString("AndroidAPI.saveBlob(\"report.txt\", \"text\\/plain\""))

        // What the page's script hands back once it has read the blob.
        bridge.saveBlob("report.txt", "text/plain", Base64.encodeToString("blob bytes".toByteArray(), Base64.NO_WRAP), null)
        // The file is saved under its given name directly in Downloads.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt")
        assertEquals("blob bytes", saved.readText())
        assertThat(webView.awaitScript("blobDownload"), containsString("\"success\":true"))

        // Null data with an error text takes the failure path: the event carries the page's
        // message.
        bridge.saveBlob("broken.txt", "text/plain", null, "TypeError: Failed to fetch")
        assertThat(webView.awaitScript("broken.txt"), containsString("\"success\":false,\"error\":\"TypeError: Failed to fetch\""))
        // Nothing is written on failure.
        assertFalse(File(saved.parentFile, "broken.txt").exists())
    }
}
