/*
 * Drives the first-run onboarding under Robolectric by tapping its action and skip buttons and
 * reading the progress and title text after each tap. It starts from MainActivity, so the
 * onboarding is reached the way a fresh install reaches it. The four tests cover the four-step
 * generic flow in English, the same flow in Chinese through skips with a resolvable channel
 * settings screen, a seven-step flow when DeviceSimulator reports DeviceVendor.XIAOMI, and the
 * four-step flow for DeviceVendor.TECNO. DeviceSimulator is a shared object whose flag and vendor
 * outlive a test, so clearSimulator resets them. Every test ends in assertFinished, which checks
 * the launch flag, the hand-back to MainActivity and the notification channel.
 */
package com.restaurant.admin

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.restaurant.admin.utils.DeviceSimulator
import com.restaurant.admin.utils.DeviceVendor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after each test. Without it, a vendor simulated in one test would still be set for the
     * next, and the first test's check for DeviceVendor.GENERIC could fail.
     */
    @After
    fun clearSimulator() {
        DeviceSimulator.enabled = false
        DeviceSimulator.vendor = null
    }

    /** Starts the app as a fresh install does: MainActivity hands over to the onboarding. */
    private fun start(): OnboardingActivityNew {
        // On a fresh install MainActivity starts the onboarding itself, as StartTest checks. Its
        // recorded next-started intent is reused to build OnboardingActivityNew, so the onboarding
        // gets exactly the intent MainActivity sent.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return Robolectric.buildActivity(OnboardingActivityNew::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Idling the main looper runs the work the click posted, so the UI reflects the tap before the
     * next assertion reads it.
     */
    private fun Activity.click(id: Int) = findViewById<Button>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun OnboardingActivityNew.assertFinished() {
        // Mode 0 is MODE_PRIVATE. has_launched is the same flag StartTest sets by hand to get past
        // onboarding, so finishing must leave it true.
        assertTrue(getSharedPreferences("app_prefs", 0).getBoolean("has_launched", false))
        val next = shadowOf(this).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // assertEquals compares the whole flags value, so exactly NEW_TASK and CLEAR_TASK must be
        // set. The new MainActivity then replaces the task rather than sitting on top of the
        // onboarding.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(isFinishing)
        // The channel is checked once the flow has finished. The vibration pattern alternates off
        // and on durations: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("menu_links_channel")
        assertEquals("android.resource://com.restaurant.admin/raw/notification_sound", channel.sound.toString())
        assertTrue(channel.vibrationPattern.contentEquals(longArrayOf(0, 1000, 500, 1000)))
    }

    /**
     * Taps only the action button: notification permission, battery optimisation, notification
     * settings, then Finish.
     */
    @Test
    fun freshInstallWalksEveryStepWithItsActionInEnglish() {
        val activity = start()
        assertEquals(DeviceVendor.GENERIC, activity.deviceVendor)
        assertEquals("Step 1 of 4", activity.text(R.id.progressText))
        assertEquals("🔔 Enable Notifications", activity.text(R.id.titleText))

        activity.click(R.id.actionButton)
        val request = shadowOf(activity).lastRequestedPermission
        // Robolectric records the permission request but does not answer it. The test therefore
        // delivers the result itself, using the same request code 1001.
        assertEquals(1001, request.requestCode)
        // A denial still goes on.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Step 2 of 4", activity.text(R.id.progressText))
        assertEquals("🔋 Disable Battery Optimization", activity.text(R.id.titleText))

        activity.click(R.id.actionButton)
        // The battery step starts its settings screen for a result with request code 1002.
        // Returning RESULT_CANCELED shows that the step advances whatever the user chose there.
        val battery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.action)
        assertEquals(1002, battery.requestCode)
        shadowOf(activity).receiveResult(battery.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Step 3 of 4", activity.text(R.id.progressText))

        // No settings screen answers here: the step says so and still goes on.
        activity.click(R.id.actionButton)
        // The toast text is matched in full, so any change to this English string breaks the test.
        assertEquals("Unable to open notification settings. Please enable notifications manually in system settings.", ShadowToast.getTextOfLatestToast())
        assertEquals("Step 4 of 4", activity.text(R.id.progressText))
        assertEquals("Finish", activity.text(R.id.actionButton))
        // On the last step the skip button is gone, which leaves Finish as the only way forward.
        assertEquals(android.view.View.GONE, activity.findViewById<Button>(R.id.skipButton).visibility)

        activity.click(R.id.actionButton)
        activity.assertFinished()
    }

    /**
     * The zh-rCN qualifier selects the Chinese strings. The first two steps are skipped rather
     * than acted on.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    fun skipWalksEveryStepInChineseAndOpensChannelSettingsWhenTheyExist() {
        val activity = start()
        assertEquals("第 1 步 / 共 4 步", activity.text(R.id.progressText))
        assertEquals("🔔 启用通知权限", activity.text(R.id.titleText))
        activity.click(R.id.skipButton)
        assertEquals("🔋 关闭电池优化", activity.text(R.id.titleText))
        activity.click(R.id.skipButton)
        assertEquals("第 3 步 / 共 4 步", activity.text(R.id.progressText))

        // Registering a ResolveInfo makes the channel settings intent resolvable, unlike in the
        // English test. The step therefore opens that page instead of showing the failure toast.
        val channelSettings = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        shadowOf(app.packageManager).addResolveInfoForIntent(channelSettings, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "ChannelSettings" }
        })
        activity.click(R.id.actionButton)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.action)
        // The extra names menu_links_channel, the same channel that assertFinished inspects.
        assertEquals("menu_links_channel", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // Once the channel page has opened, the title already shows the completion step.
        assertEquals("✅ 设置完成！", activity.text(R.id.titleText))
        activity.click(R.id.actionButton)
        activity.assertFinished()
    }

    @Test
    fun simulatedXiaomiGetsItsThreeStepsWithDialogsAndTheLockConfirmation() {
        DeviceSimulator.enabled = true
        DeviceSimulator.vendor = DeviceVendor.XIAOMI
        val activity = start()
        assertEquals(DeviceVendor.XIAOMI, activity.deviceVendor)
        assertEquals("Step 1 of 7", activity.text(R.id.progressText))
        // Three skips pass the steps shared with the generic flow and land on step 4, the
        // autostart step.
        repeat(3) { activity.click(R.id.skipButton) }
        assertEquals("🚀 Allow Autostart", activity.text(R.id.titleText))

        activity.click(R.id.actionButton)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Opening the autostart settings also leaves a dialog up. Its neutral button opens the
        // settings again without moving on, as the unchanged "Step 4 of 7" and the second settings
        // intent show.
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() // open again: same step, settings again
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Step 4 of 7", activity.text(R.id.progressText))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The positive button confirms and moves on to step 5.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("📲 Allow Background Pop-ups", activity.text(R.id.titleText))

        activity.click(R.id.actionButton)
        // On the pop-up step the negative button also moves on, to step 6.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("🔒 Lock in Recent Apps", activity.text(R.id.titleText))
        // The lock step's button reads Done. Tapping it goes to step 7 without any dialog button
        // being pressed.
        assertEquals("Done", activity.text(R.id.actionButton))

        activity.click(R.id.actionButton)
        assertEquals("Step 7 of 7", activity.text(R.id.progressText))
        assertEquals("✅ Setup Complete!", activity.text(R.id.titleText))
        activity.click(R.id.actionButton)
        activity.assertFinished()
    }

    @Test
    fun otherVendorsKeepTheFourSteps() {
        DeviceSimulator.enabled = true
        DeviceSimulator.vendor = DeviceVendor.TECNO
        val activity = start()
        assertEquals(DeviceVendor.TECNO, activity.deviceVendor)
        repeat(3) { activity.click(R.id.skipButton) }
        assertEquals("Step 4 of 4", activity.text(R.id.progressText))
        activity.click(R.id.actionButton)
        activity.assertFinished()
    }
}
