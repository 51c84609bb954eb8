package kotlinx.coroutines

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import com.restaurant.admin.utils.DeviceVendor

/**
 * The device simulator of the debug tools (r: on, s: the simulated vendor) and the shortcut to the
 * notification settings used by onboarding.
 */
object a0_2 {
    @JvmField
    var r: Boolean = false

    @JvmField
    var s: DeviceVendor? = null

    /**
     * Opens the settings of the given notification channel, else the app's notification settings,
     * else the app's details page, else the fallback intent. True if one of them opened.
     */
    fun P0(context: Context, channelId: String?, fallback: Intent?): Boolean {
        val pkg = context.packageName
        val intents = listOfNotNull(
            channelId?.let {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, it)
            },
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, pkg),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")),
            fallback
        )
        for (intent in intents) {
            try {
                if (intent.resolveActivity(context.packageManager) == null) continue
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (e: Exception) {
                Log.e("NotificationSettings", "无法打开: ${intent.action}", e)
            }
        }
        return false
    }
}
