/*
 * Robolectric tests of MainActivity's main screen in the debug build. They cover the login page
 * switching to the console once the dashboard loads, and the channels, permission request and
 * keep-alive service set up on start. They also cover the debounced dashboard navigations, back
 * presses, the missing-permission dialog, the print button's key event and the debug and simulator
 * buttons. Most tests open the screen through console(), which stores a logged-in user first. The
 * login test only marks the app as launched, so the login page loads instead.
 */
package com.restaurant.admin

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import debug.DebugFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)

    /**
     * A main-frame GET with a gesture; only the URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun console(): MainActivity {
        loggedIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.web() = shadowOf(findViewById<WebView>(R.id.webView))

    @Test
    fun loginPageSwitchesToConsoleWhenDashboardIsReached() {
        appPrefs().edit().putBoolean("has_launched", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.web()
        // Without a login the login page loads, and the loading overlay is shown.
        assertEquals("https://console.dining.example/login", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.loadingContainer.visibility)
        // Progress is mirrored into both the text and the progress bar.
        web.webChromeClient.onProgressChanged(activity.webView, 40)
        assertEquals("Loading... 40%", activity.loadingText.text.toString())
        assertEquals(40, activity.loadingProgress.progress)

        // The page navigates to the dashboard: the navigation is replaced by a full load, which finishes.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.webView, request("https://console.dining.example/#/dashboard")))
        // The hash-route navigation is overridden and replaced by a full load of the same path
        // without #/. The login is not recorded until that page finishes.
        assertEquals("https://console.dining.example/dashboard", web.lastLoadedUrl)
        assertFalse(appPrefs().getBoolean("is_logged_in", false))
        web.webViewClient.onPageFinished(activity.webView, "https://console.dining.example/dashboard")

        // Finishing the dashboard page stores the login flag and time, then loads the console
        // root; the overlay is gone within 3 s.
        assertTrue(appPrefs().getBoolean("is_logged_in", false))
        assertTrue(appPrefs().getLong("login_time", 0) > 0)
        assertEquals("https://console.dining.example", web.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, activity.loadingContainer.visibility)
    }

    @Test
    fun consoleSetsUpBridgeChannelsPermissionAndKeepAlive() {
        // These channels exist before start-up, and start-up must remove them so that only
        // menu_links_channel remains.
        for (id in listOf("default", "high_importance_channel", "fcm_fallback_notification_channel", "fcm_default_channel")) {
            manager.createNotificationChannel(NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val activity = console()
        // The channel and the permission request come from start-up work that needs the looper to
        // run, hence waitUntil.
        assertTrue(waitUntil { manager.getNotificationChannel("menu_links_channel") != null })
        assertEquals(listOf("menu_links_channel"), manager.notificationChannels.map { it.id })
        assertNotNull(activity.web().getJavascriptInterface("AndroidPrinter"))
        assertTrue(waitUntil { shadowOf(activity).lastRequestedPermission != null })
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        assertTrue(app.assets.list("")!!.contains("loading_placeholder.html"))

        // Keep-alive: the started service shows its ongoing notification on its own channel.
        val started = shadowOf(app).nextStartedService
        // The keep-alive service is started by hand here. Its foreground notification must be
        // ongoing and on background_service_channel.
        assertEquals(BackgroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(BackgroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("background_service_channel", notification.channelId)
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun dashboardNavigationsReloadOnceWithinTwoSecondsAndBackWalksHistory() {
        val activity = console()
        val web = activity.web()
        val client = web.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://console.dining.example/#/dashboard")))
        assertEquals("https://console.dining.example/dashboard", web.lastLoadedUrl)
        // Within 2 s of the last dashboard reload, another dashboard navigation is swallowed: it
        // returns true, loads nothing, and the overlay stays up.
        activity.webView.loadUrl("https://console.dining.example/orders")
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://console.dining.example/dashboard?x=1")))
        assertEquals("https://console.dining.example/orders", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.loadingContainer.visibility)
        Thread.sleep(2100) // the debounce reads the wall clock
        // After 2.1 s the debounce has passed and the dashboard loads again. Other URLs return
        // false, so the WebView handles them itself.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://console.dining.example/dashboard")))
        assertEquals("https://console.dining.example/dashboard", web.lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://console.dining.example/orders")))

        // Progress 100 hides the overlay.
        web.webChromeClient.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.loadingContainer.visibility)

        web.setCanGoBack(true)
        // Back steps through WebView history while there is any, and finishes the activity once
        // there is none.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingPermissionsAreListedAndAskedFor() {
        val activity = console()
        // After 2 s with neither item granted, a dialog lists both missing ones. Confirming
        // requests POST_NOTIFICATIONS and opens the battery-optimisation request for this package.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.contains("❌ 通知权限") && message.contains("❌ 忽略电池优化"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Skips the intent that Robolectric records for the permission request.
        val battery = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:com.restaurant.admin", battery.dataString)
    }

    @Test
    fun nothingMissingShowsNoPermissionDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        console()
        // With both items granted, no dialog appears within the same 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun printButtonSendsShiftGToThePage() {
        val activity = console()
        // The button injects a keydown for Shift+G (keyCode 71) into the page's document.
        activity.printerButton.performClick()
        val script = activity.web().lastEvaluatedJavascript
        assertTrue(script.contains("new KeyboardEvent('keydown', { key: 'g', keyCode: 71, which: 71, shiftKey: true"))
        assertTrue(script.contains("document.dispatchEvent(event)"))
        assertEquals("已触发打印功能", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun debugBuildButtonsOpenToolsAndToggleDebugMode() {
        val activity = console()
        // With debug mode off, the button is dimmed to 0.4 and labelled off, and the simulator
        // button is hidden.
        assertEquals(0.4f, activity.debugButton.alpha)
        assertEquals("调试(关)", activity.debugButton.text.toString())
        assertEquals(View.GONE, activity.simulatorButton.visibility)

        // A long click turns debug mode on, restyles the button and shows the simulator button.
        activity.debugButton.performLongClick()
        assertTrue(DebugFlags.isEnabled(activity))
        assertEquals(0.8f, activity.debugButton.alpha)
        assertEquals("调试", activity.debugButton.text.toString())
        assertEquals(View.VISIBLE, activity.simulatorButton.visibility)
        assertEquals("调试模式已开启", ShadowToast.getTextOfLatestToast())

        // With debug mode on, a click opens DebugActivity.
        activity.debugButton.performClick()
        assertEquals(DebugActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.webView.loadUrl("https://console.dining.example/orders")
        // The simulator button reloads the console root; a long click on it turns debug mode off.
        activity.simulatorButton.performClick()
        assertEquals("https://console.dining.example", activity.web().lastLoadedUrl)
        assertEquals("已跳转到管理后台", ShadowToast.getTextOfLatestToast())
        activity.simulatorButton.performLongClick()
        assertFalse(DebugFlags.isEnabled(activity))
        assertEquals("调试已关闭", ShadowToast.getTextOfLatestToast())
    }
}
