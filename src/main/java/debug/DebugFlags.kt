package debug

import android.content.Context

/**
 * The debug mode switch, kept in SharedPreferences so it survives restarts. Off until turned on.
 */
object DebugFlags {
    private const val PREFS = "debug_prefs"
    private const val KEY = "debug_enabled"

    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    @JvmStatic
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply()
    }
}
