package com.restaurant.admin

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper and waits (bounded) until [done] holds, for work on real threads. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun appPrefs() = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

/** A launched, logged-in install: MainActivity goes straight to the console. */
fun loggedIn() = appPrefs().edit().putBoolean("has_launched", true).putBoolean("is_logged_in", true).commit()
