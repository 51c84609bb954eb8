/*
 * Tests the update check that MainActivity runs 3 s after the console opens, against StandInServer
 * on port 18033. For each case, serve writes version.json into a fresh temp directory beside
 * copies of users.json and orders.json. version builds that JSON from a chosen versionCode and
 * force flag. A code newer than the installed 1 shows a dialog whose positive button enqueues the
 * APK with DownloadManager and records the download in app_update prefs. The same code, malformed
 * JSON, a missing file and a stopped server each show no dialog.
 */
package com.restaurant.admin

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: StandInServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun serve(versionJson: String?) {
        val data = Files.createTempDirectory("server-data")
        // A null argument leaves version.json out, so the server has no file to return for it.
        if (versionJson != null) Files.writeString(data.resolve("version.json"), versionJson)
        for (name in listOf("users.json", "orders.json")) Files.copy(java.nio.file.Paths.get("stubs/server/data", name), data.resolve(name))
        server = StandInServer.start(18033, data)
    }

    private fun version(code: Int, force: Boolean = false) =
        """{"versionCode":$code,"versionName":"1.$code.0","downloadUrl":"http://127.0.0.1:18033/downloads/app.apk",
           "updateMessage":"更快的打印","forceUpdate":$force,"fileSize":"12.3 MB","releaseDate":"2026-12-01"}"""

    /** The console is set up; 3 s later the check runs. Returns its dialog, or null. */
    private fun updateDialog(): AlertDialog? {
        loggedIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Moving fake time 3 s fires the delayed check. The HTTP call then runs on a real thread,
        // so waitUntil polls for up to 3 s for a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil(3000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerVersionOffersUpdateAndUpdateNowEnqueuesTheDownload() {
        serve(version(2))
        val dialog = updateDialog()!!
        val message = shadowOf(dialog).message.toString()
        // The installed version is 1.0.0 (1). version(2) yields 1.2.0 (2), because versionName is
        // built as "1.<code>.0".
        assertTrue(message.contains("Current Version: 1.0.0 (1)"))
        assertTrue(message.contains("Latest Version: 1.2.0 (2)"))
        assertTrue(message.contains("File Size: 12.3 MB") && message.contains("Release Date: 2026-12-01") && message.contains("更快的打印"))
        assertTrue(shadowOf(dialog).isCancelable)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The stored download_id must equal the id DownloadManager returned, so getRequest finds
        // the single enqueued request.
        val request = downloads.getRequest(prefs.getLong("download_id", -1))
        assertEquals("http://127.0.0.1:18033/downloads/app.apk", shadowOf(request).uri.toString())
        assertEquals("1.2.0", prefs.getString("version_name", null))
        assertEquals("http://127.0.0.1:18033/downloads/app.apk", prefs.getString("download_url", null))
    }

    @Test
    fun laterClosesTheDialog() {
        serve(version(3))
        val dialog = updateDialog()!!
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun forcedUpdateHasNoLaterAndCannotBeCancelled() {
        serve(version(2, force = true))
        val dialog = updateDialog()!!
        assertTrue(shadowOf(dialog).message.toString().contains("⚠️ This is a mandatory update"))
        assertFalse(shadowOf(dialog).isCancelable)
        // A forced update hides the negative button. Setting cancelable to false also stops back
        // presses and outside taps from closing the dialog.
        assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun sameVersionMalformedFileAndServerErrorsShowNothing() {
        serve(version(1))
        assertNull(updateDialog())
        // Each case stops the server before serving the next, because every serve starts a new
        // server on the same port.
        server!!.stop()
        // A non-numeric versionCode must also produce no dialog.
        serve("""{"versionCode": "soon"}""")
        assertNull(updateDialog())
        server!!.stop()
        serve(null) // 404
        assertNull(updateDialog())
        server!!.stop()
        server = null // down
        assertNull(updateDialog())
    }
}
