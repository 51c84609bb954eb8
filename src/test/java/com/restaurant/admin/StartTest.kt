/*
 * Checks where MainActivity sends the user at launch, depending on the app_prefs flags. A fresh
 * install starts OnboardingActivityNew and finishes. A launched, logged-in install loads the
 * console URL in its WebView, registers the AndroidPrinter JavaScript interface and shows the
 * printer and debug buttons.
 */
package com.restaurant.admin

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun freshInstallOpensOnboarding() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OnboardingActivityNew::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loggedInOpensConsoleWithButtons() {
        // commit() writes synchronously, so both flags are stored before the activity is built.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_launched", true).putBoolean("is_logged_in", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs the posted work, so the WebView load has been requested before lastLoadedUrl
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertEquals("https://console.dining.example", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("AndroidPrinter"))
        assertEquals(View.VISIBLE, activity.printerButton.visibility)
        assertEquals(View.VISIBLE, activity.debugButton.visibility)
    }
}
