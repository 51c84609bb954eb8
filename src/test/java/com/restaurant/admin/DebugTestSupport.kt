package com.restaurant.admin

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.UncheckedIOException
import java.nio.file.Paths

/** Opens MainActivity as a logged-in user of a debug build and waits for its start-up work. */
fun openMain(debugMode: Boolean = true): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    loggedIn()
    debug.DebugFlags.setEnabled(app, debugMode)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The notification permission request ends MainActivity's start-up work (FCM token, channels).
    waitFor("MainActivity's start-up") { shadowOf(main).lastRequestedPermission != null }
    return main
}

/** Idles the main looper until the condition holds (10 s at most). */
fun waitFor(what: String, condition: () -> Boolean) = assertTrue("timed out waiting for $what", waitUntil(done = condition))

/** The next activity started from main for the given class, skipping others (the permission request). */
fun startedActivity(main: Activity, cls: Class<*>): Intent? =
    generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }

/** Starts the server stand-in, waiting (2 min at most) while another test run holds its port. */
fun startServer(): StandInServer {
    val end = System.currentTimeMillis() + 120_000
    while (true) {
        try {
            return StandInServer.start(18033, Paths.get("stubs/server/data"))
        } catch (e: UncheckedIOException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(250)
        }
    }
}
