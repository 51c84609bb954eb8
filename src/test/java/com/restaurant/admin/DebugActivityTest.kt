/*
 * Robolectric tests of DebugActivity's tools, run against the StandInServer on port 18033. open()
 * starts the server, opens MainActivity through openMain, clicks its debug button and builds
 * DebugActivity from the intent that click started. Each test clicks a tool button and fills in or
 * picks from the AlertDialogs it shows. It then idles the main looper until the on-screen log
 * holds the expected lines, and checks toasts, app_prefs values and what the server recorded. Most
 * tests then stop the server and set it to null to see how the same tool reports a failure.
 * close() stops any server still running and destroys the activity.
 */
package com.restaurant.admin

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.restaurant.admin.utils.DebugLogger
import debug.DebugFlags
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    /**
     * Nullable because tests stop the server mid-run and set it to null, so close() does not stop
     * it a second time.
     */
    private var server: StandInServer? = null
    /**
     * close() checks isInitialized because open() can fail before this is assigned, and the server
     * must still be stopped in that case.
     */
    private lateinit var controller: ActivityController<DebugActivity>
    /**
     * A getter, so every use reads the activity the controller holds at that moment.
     */
    private val screen get() = controller.get()

    @Before
    fun open() {
        server = startServer()
        val main = openMain()
        main.debugButton.performClick()
        // startedActivity takes DebugActivity's intent from MainActivity's started queue, skipping
        // the permission request. setup() then runs create, start and resume, so the device info
        // is already in the log before any test reads it.
        controller = Robolectric.buildActivity(DebugActivity::class.java, startedActivity(main, DebugActivity::class.java)).setup()
    }

    @After
    fun close() {
        server?.stop()
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /**
     * Reads the TextView rather than logBuffer, so assertions see only lines that have already
     * been delivered to the screen.
     */
    private val log get() = screen.logTextView.text.toString()
    private fun click(id: Int) = screen.findViewById<View>(id).performClick()
    /**
     * Lines written from background work reach the view only after the main looper runs. This
     * idles it, up to 10 s through waitFor, until the text shows up.
     */
    private fun waitLog(text: String) = waitFor("log: $text") { log.contains(text) }
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Assumes the dialog's custom view is a ViewGroup whose children are all EditText fields, in
     * input order; any other child would throw ClassCastException.
     */
    private fun fields(dialog: AlertDialog): List<EditText> {
        val group = shadowOf(dialog).view as ViewGroup
        return (0 until group.childCount).map { group.getChildAt(it) as EditText }
    }
    private fun press(button: Button) {
        button.performClick()
        // Idling after the click runs the dialog's listener, and anything it posts, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun press(dialog: AlertDialog) = press(dialog.getButton(DialogInterface.BUTTON_POSITIVE))

    @Test
    fun logCopyAndClear() {
        // The device header starts the log. At this point the account line shows an empty name, ID
        // 0 and an empty type.
        assertTrue(log.startsWith("=== 设备信息 ===\n"))
        assertTrue(screen.deviceInfoTextView.text.endsWith("\n账号:  (ID: 0, )"))
        assertTrue(log.contains("服务器: http://127.0.0.1:18033"))
        // A line logged from another thread is not in the view right after join() and appears only
        // once the main looper is idled. The scroll view then sits at the bottom: scrollY equals
        // the content height minus the viewport height.
        val thread = Thread { DebugLogger.get().debugPush("from a worker") }
        thread.start(); thread.join()
        assertFalse(log.contains("from a worker"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(log.endsWith("[INFO] [PushDebug] from a worker\n"))
        assertEquals(screen.logTextView.height - screen.scrollView.height, screen.scrollView.scrollY)

        // Copy builds a report headed by the generation time and app version, with the whole log
        // under its own heading. The copy's success line is logged afterwards, so the clipboard
        // ends with the worker line while the log ends with the success line.
        click(R.id.copyButton)
        val copied = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied.startsWith("=== 推送调试信息 ===\n生成时间: "))
        assertTrue(copied.contains("\n应用版本: "))
        assertTrue(copied.contains("=== 调试日志 ===\n=== 设备信息 ===\n"))
        assertTrue(copied.endsWith("from a worker\n"))
        assertEquals("调试信息已复制到剪贴板", ShadowToast.getTextOfLatestToast())
        assertTrue(log.endsWith("✅ 调试信息已复制到剪贴板\n"))

        // Clear resets both the view and logBuffer to the single cleared-marker line.
        click(R.id.clearButton)
        assertEquals("=== 日志已清空 ===\n", log)
        assertEquals("=== 日志已清空 ===\n", screen.logBuffer.toString())
    }

    @Test
    fun fcmTokenTestSendsTokenToServer() {
        // Each pushTokens record is indexed: element 1 is the token the log shows and element 2 is
        // "json". The server answers the upload with 201.
        click(R.id.testTokenButton)
        waitLog("✅ Token发送到服务器成功")
        val token = server!!.pushTokens.last()
        assertEquals("json", token[2])
        assertTrue(log.contains("✅ FCM Token获取成功\nToken: ${token[1]}\n"))
        assertTrue(log.contains("响应码: 201\n"))

        // With the server gone the upload throws, and the response code is logged as -1.
        server!!.stop(); server = null
        click(R.id.testTokenButton)
        waitLog("❌ Token发送到服务器失败")
        assertTrue(log.contains("错误: Token上传测试异常: "))
        assertTrue(log.contains("响应码: -1\n"))
    }

    @Test
    fun serverTestReportsUpAndDown() {
        // The health check requests a URL ending in PushConfig.HEALTH_ENDPOINT and logs code 200
        // plus the response time.
        click(R.id.testServerButton)
        waitLog("服务器地址: ")
        assertTrue(log.contains("✅ 服务器连接成功\n响应码: 200\n响应时间: "))
        assertTrue(log.contains("服务器地址: http://127.0.0.1:18033/api/health\n"))

        server!!.stop(); server = null
        click(R.id.testServerButton)
        waitLog("❌ 服务器连接失败")
        waitLog("服务器地址: null")
        assertTrue(log.contains("错误: 连接异常: "))
    }

    @Test
    fun notificationTestAsksForPermissionThenPosts() {
        // Without POST_NOTIFICATIONS the tool only logs the refusal and requests the permission
        // with code 1001; no notification is posted.
        click(R.id.testNotificationButton)
        assertTrue(log.contains("❌ 通知权限未授予\n请求通知权限...\n"))
        assertEquals(1001, shadowOf(screen).lastRequestedPermission.requestCode)

        // Once the permission is granted, the tool reports menu_links_channel with importance 4
        // (IMPORTANCE_HIGH) and posts exactly one notification with the test title.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click(R.id.testNotificationButton)
        waitLog("✅ 测试通知已发送")
        assertTrue(log.contains("✅ 通知权限已授予\n"))
        assertTrue(log.contains("✅ 通知渠道: menu_links_channel (Menu Links Notifications), 重要性: 4\n"))
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        assertEquals("测试通知", posted.single().extras.getString("android.title"))
    }

    @Test
    fun loginDialogSucceedsFailsAndNeedsBothFields() {
        // Logged out first, so the test shows that a successful login is what sets is_logged_in
        // back to true.
        prefs.edit().putBoolean("is_logged_in", false).commit()
        click(R.id.testLoginButton)
        var dialog = latestDialog()
        // The dialog comes prefilled with admin and password; only the password is replaced.
        assertEquals(listOf("admin", "password"), fields(dialog).map { it.text.toString() })
        fields(dialog)[1].setText("admin123")
        press(dialog)
        waitLog("登录时间: ")
        assertTrue(log.contains("✅ 登录测试成功\n用户ID: 1\n用户名: admin\n用户类型: admin\n"))
        // A successful login stores the id, username, type, token and logged-in flag in app_prefs.
        // The token shown in the log must equal the stored one.
        assertEquals(1L, prefs.getLong("user_id", 0))
        assertEquals("admin", prefs.getString("username", null))
        assertEquals("admin", prefs.getString("user_type", null))
        assertTrue(log.contains("登录令牌: ${prefs.getString("login_token", null)}\n"))
        assertTrue(prefs.getBoolean("is_logged_in", false))
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())

        click(R.id.testLoginButton)
        dialog = latestDialog()
        // A quote in the wrong password checks that the logged request still shows it only as ***.
        // The last matching line is taken because the log still holds the earlier request.
        fields(dialog)[1].setText("pass\"word")
        press(dialog)
        waitLog("错误: 用户名或密码错误")
        assertTrue(log.lines().last { it.contains("发送登录请求") }.endsWith("发送登录请求: {\"username\":\"admin\",\"password\":\"***\"}"))
        assertTrue(log.contains("❌ 登录测试失败\n"))
        assertEquals("登录失败: 用户名或密码错误", ShadowToast.getTextOfLatestToast())

        click(R.id.testLoginButton)
        dialog = latestDialog()
        // An empty username is refused with a toast before any request is sent.
        fields(dialog)[0].setText("")
        press(dialog)
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast())

        // When the login request fails, the user id stored by the earlier success stays 1.
        server!!.stop(); server = null
        click(R.id.testLoginButton)
        dialog = latestDialog()
        fields(dialog)[1].setText("admin123")
        press(dialog)
        waitLog("❌ 登录测试失败\n错误: 登录异常: ")
        assertEquals(1L, prefs.getLong("user_id", 0))
    }

    /** Opens the test push dialog, optionally edits the title, sends, and picks the target row. */
    private fun pushTo(target: Int, title: String? = null) {
        // Target rows are 0 for the current account, 1 for a broadcast and 2 for a given user id.
        click(R.id.sendTestPushButton)
        val dialog = latestDialog()
        title?.let { fields(dialog)[0].setText(it) }
        press(dialog)
        // The activity rejects a blank title with a toast and shows no row list. So the row is
        // skipped only for a blank title: title = null gives null != true and the row is clicked,
        // while " " gives true and the row is skipped.
        if (title?.isBlank() != true) shadowOf(latestDialog()).clickOnItem(target)
    }

    /**
     * Row 2 opens a second dialog whose first field takes the user id.
     */
    private fun pushToUser(id: String) {
        pushTo(2)
        val dialog = latestDialog()
        fields(dialog)[0].setText(id)
        press(dialog)
    }

    @Test
    fun testPushIsRefusedOrReachesEachTarget() {
        // While logged out, the tool refuses before showing any dialog.
        prefs.edit().putBoolean("is_logged_in", false).commit()
        click(R.id.sendTestPushButton)
        assertEquals("请先登录后再测试推送", ShadowToast.getTextOfLatestToast())
        assertTrue(log.endsWith("❌ 请先登录后再测试推送\n"))

        prefs.edit().putBoolean("is_logged_in", true).commit()
        pushTo(0, title = " ")
        assertEquals("请输入推送标题和内容", ShadowToast.getTextOfLatestToast())
        // With no stored user id (0), a push to the current account is refused and the log warns.
        pushTo(0)
        assertEquals("用户ID无效,请重新登录", ShadowToast.getTextOfLatestToast())
        assertTrue(log.contains("当前账号: unknown (ID: 0)\n⚠️ 用户ID未设置,可能未正确登录\n"))
        // Both a non-number and 0 are rejected as invalid ids, and none of these refused attempts
        // reaches the server.
        for (bad in listOf("abc", "0")) {
            pushToUser(bad)
            assertTrue(log.endsWith("❌ 用户ID格式无效: $bad\n"))
            assertEquals("用户ID必须是数字", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(server!!.pushes.isEmpty())

        // Spaces around the title are trimmed: "  点单 " is logged and sent as 点单.
        prefs.edit().putLong("user_id", 2).putString("username", "test1").commit()
        pushTo(0, title = "  点单 ")
        waitLog("[test1] 点单 - 这是一条测试推送消息")
        assertTrue(log.contains("发送推送: 点单 - 这是一条测试推送消息\n"))
        assertTrue(log.contains("✅ 当前账号推送发送成功\n推送ID: "))
        assertEquals("推送已发送给当前账号", ShadowToast.getTextOfLatestToast())
        // The targeted request carries the stored user id 2, global_message false and push_type
        // notification. Its top-level timestamp equals the one inside the payload JSON string.
        val targeted = JSONObject(server!!.pushes.last())
        assertEquals("点单", targeted.getString("title"))
        assertEquals(2L, targeted.getLong("target_user_id"))
        assertFalse(targeted.getBoolean("global_message"))
        assertEquals("notification", targeted.getString("push_type"))
        assertEquals(targeted.getLong("timestamp"), JSONObject(targeted.getString("payload")).getLong("timestamp"))

        pushTo(1)
        waitLog("[广播] 测试推送 - 这是一条测试推送消息")
        assertTrue(log.contains("✅ 广播推送发送成功\n推送ID: "))
        assertEquals("广播推送已发送", ShadowToast.getTextOfLatestToast())
        // A broadcast sets global_message, uses the announcement notification_type and has no
        // target_user_id.
        val broadcast = JSONObject(server!!.pushes.last())
        assertTrue(broadcast.getBoolean("global_message"))
        assertEquals("announcement", broadcast.getString("notification_type"))
        assertFalse(broadcast.has("target_user_id"))

        // " 5 " is trimmed and accepted as user 5.
        pushToUser(" 5 ")
        waitLog("[用户5] 测试推送 - 这是一条测试推送消息")
        assertTrue(log.contains("✅ 指定用户推送发送成功\n推送ID: "))
        assertEquals("推送已发送给用户 5", ShadowToast.getTextOfLatestToast())
        assertEquals(5L, JSONObject(server!!.pushes.last()).getLong("target_user_id"))
        // Exactly the three accepted pushes reached the server. takeLast(3) reads only the newest
        // sentPushes labels, formatted as [target] title.
        assertEquals(3, server!!.pushes.size)
        assertEquals(listOf("[test1] 点单", "[广播] 测试推送", "[用户5] 测试推送"), DebugActivity.sentPushes.takeLast(3).map { it.first })
    }

    @Test
    fun testPushFailuresAreReported() {
        // For user 99 the server answers 404, which is reported as an HTTP error in the log and
        // the toast, for both the current account and a given user.
        prefs.edit().putLong("user_id", 99).putString("username", "ghost").commit()
        pushTo(0)
        waitLog("❌ 当前账号推送发送失败\n错误: HTTP错误: 404\n")
        assertEquals("推送发送失败: HTTP错误: 404", ShadowToast.getTextOfLatestToast())
        pushToUser("42")
        waitLog("❌ 指定用户推送发送失败\n错误: HTTP错误: 404\n")

        // With the server stopped the broadcast fails, and a failed push logs no record line.
        server!!.stop(); server = null
        pushTo(1)
        waitLog("❌ 广播推送发送失败\n错误: ")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("广播推送失败: "))
        assertFalse(log.contains("已记录推送"))
    }

    @Test
    fun accountSwitchingLogsInToEachAccount() {
        // The five accounts in dialog order; picking row i logs in user id i + 1 with the listed
        // type.
        val accounts = listOf("admin" to "admin", "test1" to "staff", "test2" to "staff", "manager" to "manager", "staff" to "staff")
        accounts.forEachIndexed { i, (name, type) ->
            click(R.id.testAccountSwitchingButton)
            // Counts the token success lines instead of using contains(), because every switch
            // sends the device token again and earlier successes stay in the log.
            shadowOf(latestDialog()).clickOnItem(i)
            waitFor("switch to $name") { Regex("✅ 设备令牌发送成功").findAll(log).count() == i + 1 }
            assertTrue(log.contains("✅ 账号切换成功\n新账号: $name\n用户ID: ${i + 1}\n"))
            assertEquals((i + 1).toLong(), prefs.getLong("user_id", 0))
            assertEquals(name, prefs.getString("username", null))
            assertEquals(type, prefs.getString("user_type", null))
            assertTrue(screen.deviceInfoTextView.text.endsWith("账号: $name (ID: ${i + 1}, $type)"))
            assertEquals("已切换到账号: $name", ShadowToast.getTextOfLatestToast())
        }
        // Every one of the five switches sent the same FCM token, the one stored in the prefs file
        // read here.
        val token = app.getSharedPreferences("firebase_messaging_standin", Context.MODE_PRIVATE).getString("token", null)
        assertEquals(List(5) { token }, server!!.pushTokens.map { it[1] })

        // A failed switch leaves the last account, staff, in place.
        server!!.stop(); server = null
        click(R.id.testAccountSwitchingButton)
        shadowOf(latestDialog()).clickOnItem(1)
        waitLog("❌ 账号切换失败\n错误: 登录异常: ")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("账号切换失败: 登录异常: "))
        assertEquals("staff", prefs.getString("username", null))
    }

    @Test
    fun switchingOffAsksForConfirmation() {
        // openMain enabled debug mode, so the switch starts checked. Clicking it clears the flag
        // at once and asks for confirmation; the negative button restores both the switch and the
        // flag.
        val switch = screen.enableDebugSwitch
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(DebugFlags.isEnabled(app))
        var dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        press(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(switch.isChecked && DebugFlags.isEnabled(app))
        assertFalse(screen.isFinishing)

        switch.performClick()
        dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Confirming keeps the flag off and finishes the activity.
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(screen.isFinishing)
        assertFalse(DebugFlags.isEnabled(app))
    }
}
