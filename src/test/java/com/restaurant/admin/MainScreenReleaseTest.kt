/*
 * Release-build tests of MainActivity. The debug entry stays hidden until ten taps in the
 * top-right zone, each within 3 s of the last, open a developer-mode dialog that turns debug mode
 * on. Further tests check that destroying the finished activity clears the flag and that no
 * compiled class holds a test account password.
 */
package com.restaurant.admin

import android.app.AlertDialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import debug.DebugFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Runs on the release variant only (mvn test -DbuildType=release). */
@RunWith(RobolectricTestRunner::class)
class MainScreenReleaseTest {

    private fun console(): MainActivity {
        loggedIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Dispatches only ACTION_DOWN, then idles the looper so any toast or dialog shows.
     */
    private fun MainActivity.tap(x: Float, y: Float) {
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Taps 10 px in from the right edge at y 150, inside the zone's height.
     */
    private fun MainActivity.tapCorner() = tap(webView.width - 10f, 150f)

    @Test
    fun tenCornerTapsEnableTheHiddenDebugEntry() {
        assertFalse(BuildConfig.DEBUG)
        val activity = console()
        assertEquals(View.GONE, activity.debugButton.visibility)
        assertEquals(View.VISIBLE, activity.printerButton.visibility)
        assertEquals(View.GONE, activity.simulatorButton.visibility)

        // Robolectric's WebView keeps a 0x0 size, so only the zone's 200 dp height can be tried here.
        activity.tap(10f, 250f)
        // The earlier tap at y 250 falls outside the zone and does not count. Four corner taps
        // then give no toast, the fifth shows 5 taps left, the ninth shows 1, and the tenth opens
        // the dialog.
        repeat(4) { activity.tapCorner() }
        assertNull(ShadowToast.getTextOfLatestToast())
        activity.tapCorner()
        assertEquals("继续点击...(5)", ShadowToast.getTextOfLatestToast())
        repeat(4) { activity.tapCorner() }
        assertEquals("继续点击...(1)", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.tapCorner()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("🔧 开发者模式", shadowOf(dialog).title)
        // Confirming enables debug mode and reveals both the debug and simulator buttons.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(DebugFlags.isEnabled(activity))
        assertEquals(View.VISIBLE, activity.debugButton.visibility)
        assertEquals(View.VISIBLE, activity.simulatorButton.visibility)
        activity.debugButton.performClick()
        assertEquals(DebugActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The flag is read at click time, so after clearing it a click shows a toast instead of
        // starting DebugActivity.
        DebugFlags.setEnabled(activity, false)
        activity.debugButton.performClick()
        assertEquals("调试功能已禁用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapsMoreThanThreeSecondsApartStartCountingAgain() {
        val activity = console()
        // A gap of more than 3 s resets the count, so the next four taps show nothing and only the
        // fifth brings the first toast.
        repeat(4) { activity.tapCorner() }
        Thread.sleep(3100) // the gesture reads the wall clock
        repeat(4) { activity.tapCorner() }
        assertNull(ShadowToast.getTextOfLatestToast())
        activity.tapCorner()
        assertEquals("继续点击...(5)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingTheAppTurnsDebugModeOff() {
        loggedIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        DebugFlags.setEnabled(controller.get(), true)
        // Finishing and then destroying the activity turns debug mode off.
        controller.get().finish()
        controller.pause().stop().destroy()
        assertFalse(DebugFlags.isEnabled(controller.get()))
    }

    @Test
    fun releaseClassesHoldNoTestAccountPassword() {
        // Reads every password from the users file the server serves.
        val passwords = org.json.JSONArray(java.io.File("stubs/server/data/users.json").readText())
            .let { users -> (0 until users.length()).map { users.getJSONObject(it).getString("password") } }
        val classes = java.io.File("target/classes").walk().filter { it.name.endsWith(".class") }.toList()
        // The DebugDialogClickListener check makes sure the scan covers built classes. Files are
        // read as ISO-8859-1, one char per byte, so an ASCII password stored in a class shows up
        // as a substring.
        assertTrue(classes.any { it.name == "DebugDialogClickListener.class" })
        classes.forEach { file -> passwords.forEach { assertFalse(file.name, String(file.readBytes(), Charsets.ISO_8859_1).contains(it)) } }
    }
}
