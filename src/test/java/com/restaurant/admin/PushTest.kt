package com.restaurant.admin

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.restaurant.admin.printer.OrderPrintService
import com.restaurant.admin.printer.PrinterConfigStore
import com.restaurant.admin.printer.SavedPrinter
import com.restaurant.admin.utils.DebugLogger
import debug.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import standin.PrinterStandIn
import standin.StandInServer
import java.nio.file.Paths
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        // A new server is started for every test, so each test begins with an empty pushTokens
        // list.
        server = StandInServer.start(18033, Paths.get("stubs/server/data"))
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Reading the FCM token from the firebase_messaging_standin prefs lets the test compare it
     * with what the server received.
     */
    private fun fcmToken() = app.getSharedPreferences("firebase_messaging_standin", 0).getString("token", null)

    /** Opens the console and returns its WebView once the app asked the page for the login token. */
    private fun consoleAskingForLoginToken(): ShadowWebView {
        // Without loggedIn(), MainActivity would hand over to onboarding and the token script
        // would never be evaluated.
        loggedIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertTrue(waitUntil { web.lastEvaluatedJavascript?.contains("localStorage") == true })
        return web
    }

    /** The page answers the login-token script; the main looper then runs for [ms] of fake time. */
    private fun ShadowWebView.answerTokenScript(result: String, ms: Long = 200) {
        // Invoking the saved callback plays back the page's reply. The value is JSON-encoded, so a
        // token arrives quoted and a missing one arrives as the bare word null.
        lastEvaluatedJavascriptCallback.onReceiveValue(result)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun loginTokenFromThePageUploadsTheFcmTokenAndPrintsOrderPushes() {
        val login = server.login("staff", "staff123")
        val web = consoleAskingForLoginToken()
        web.answerTokenScript("\"$login\"")
        assertTrue(waitUntil { server.pushTokens.isNotEmpty() })
        // One upload is recorded as the login token, the FCM token and the literal "form", in that
        // order.
        assertEquals(listOf(login, fcmToken(), "form"), server.pushTokens.single().toList())

        val printer = PrinterStandIn.start("127.0.0.2", 9100, Paths.get("target/printer-jobs/push"))
        try {
            PrinterConfigStore(app).apply {
                setAutoPrintEnabled(true)
                savePrinters(listOf(SavedPrinter("p1", "127.0.0.2", 9100, "", true)))
            }
            // Clearing the list first makes sure nextStartedService below is the print service
            // started by this push.
            shadowOf(app).clearStartedServices()
            deliver("title" to "新订单 #15", "orderId" to "1002", "tableId" to "15")
            // Robolectric records started services but does not run them, so the recorded intent
            // is fed to a service built by hand.
            Robolectric.buildService(OrderPrintService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            // Printing crosses real threads and a socket, so the wait is bounded at 15 s instead
            // of the default 10 s.
            assertTrue(waitUntil(15_000) { printer.jobs.isNotEmpty() })
            assertTrue(PrinterStandIn.text(printer.jobs[0]).contains("Order No: ORD20261201-0015"))
        } finally {
            printer.stop()
        }
    }

    @Test
    fun loginTokenIsAskedOnceMoreAfterFiveSecondsThenGivenUp() {
        val login = server.login("manager", "manager123")
        var web = consoleAskingForLoginToken()
        web.answerTokenScript("null")
        val first = web.lastEvaluatedJavascriptCallback
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A different callback object shows that the script was evaluated again after the 5 s
        // wait.
        assertTrue(web.lastEvaluatedJavascriptCallback !== first)
        web.answerTokenScript("\"$login\"")
        assertTrue(waitUntil { server.pushTokens.isNotEmpty() })
        assertEquals(login, server.pushTokens.single()[0])

        // No login token after the retry: nothing is sent, and the log says so.
        server.pushTokens.clear()
        DebugFlags.setEnabled(app, true)
        val lines = mutableListOf<String>()
        DebugLogger.getInstance().listener = { lines.add(it) }
        web = consoleAskingForLoginToken()
        // The 5200 ms of fake time covers the 5 s retry delay, so the retried script is pending
        // when the second null answers it.
        web.answerTokenScript("null", 5200)
        web.answerTokenScript("null")
        DebugLogger.getInstance().listener = null
        assertTrue(lines.any { it.contains("❌ 无法获取登录token，无法上传FCM Token") })
        // A 300 ms real sleep gives a late upload time to arrive before the test checks that none
        // did.
        Thread.sleep(300)
        assertTrue(server.pushTokens.isEmpty())
    }

    /**
     * Builds the intent Firebase uses to deliver messages and passes it through onStartCommand.
     * Every pair becomes a string extra, including gcm.notification.* keys that carry notification
     * fields.
     */
    private fun deliver(vararg extras: Pair<String, String>): MyFirebaseMessagingService {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun lastNotification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()

    @Test
    fun orderPushShowsLoudNotificationAndStartsAutoPrint() {
        deliver("from" to "sender", "google.message_id" to "m1", "title" to "新订单 #12", "body" to "12号桌下单", "orderId" to "1001", "tableId" to "12")
        val manager = app.getSystemService(NotificationManager::class.java)
        val channel = manager.getNotificationChannel("menu_links_channel")
        // Maximum importance plus the raw sound and the vibration pattern is what the order
        // channel is expected to have.
        assertEquals(NotificationManager.IMPORTANCE_MAX, channel.importance)
        assertEquals("android.resource://com.restaurant.admin/raw/notification_sound", channel.sound.toString())
        assertTrue(channel.vibrationPattern.contentEquals(longArrayOf(0, 1000, 500, 1000)))
        val notification = lastNotification()
        assertEquals("menu_links_channel", notification.channelId)
        assertEquals("新订单 #12", notification.extras.getString("android.title"))
        assertEquals("12号桌下单", notification.extras.getString("android.text"))
        // The content intent targets MainActivity, so tapping the notification opens the app.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        val print = shadowOf(app).nextStartedService
        assertEquals(OrderPrintService::class.java.name, print.component!!.className)
        assertEquals("1001", print.getStringExtra("orderId"))
        assertEquals("12", print.getStringExtra("tableId"))

        // a second order: each notification still opens the app when tapped
        deliver("title" to "新订单 #13", "orderId" to "1003", "tableId" to "13")
        val shown = shadowOf(manager).allNotifications
        // Two notifications remain, so the second order did not replace the first. Sending both
        // pending intents then starts MainActivity.
        assertEquals(2, shown.size)
        shown.forEach { it.contentIntent.send() }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun titleAndBodyComeFromDataThenNotificationThenDefaults_andOnlyOrderPushesPrint() {
        // The title exists only as a notification field, so it is used. The body exists both as
        // data and as a notification field, and the data value wins.
        deliver("gcm.notification.title" to "通知标题", "gcm.notification.body" to "通知内容", "body" to "数据内容", "orderId" to "1001")
        assertEquals("通知标题", lastNotification().extras.getString("android.title"))
        assertEquals("数据内容", lastNotification().extras.getString("android.text"))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // With no title, body or orderId, the defaults appear, and no print service starts even
        // though tableId is present.
        deliver("tableId" to "12")
        assertEquals("新订单", lastNotification().extras.getString("android.title"))
        assertEquals("您有新的订单需要处理", lastNotification().extras.getString("android.text"))
        assertNull(shadowOf(app).nextStartedService)
    }
}
