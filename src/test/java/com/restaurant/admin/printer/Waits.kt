package com.restaurant.admin.printer

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Polls cond, running the main looper between tries, for at most timeoutMs. */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}
