package com.restaurant.admin.printer

import com.restaurant.admin.waitUntil
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PrinterStandIn
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class OrderPrintServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = PrinterConfigStore(app)
    private val server = StandInServer.start(18033, Paths.get("stubs/server/data"))
    private val printer = PrinterStandIn.start("127.0.0.2", 9100, Paths.get("target/printer-jobs/service"))

    @After
    fun stop() {
        printer.stop()
        server.stop()
    }

    /**
     * Nothing is cleared here. token = false only skips writing a token, and host = null only
     * skips saving a printer. A caller that wants no printer must empty the list itself first.
     */
    private fun setUp(token: Boolean = true, autoPrint: Boolean = true, host: String? = "127.0.0.2") {
        if (token) app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("login_token", server.login("admin", "admin123")).commit()
        store.setAutoPrintEnabled(autoPrint)
        if (host != null) store.savePrinters(listOf(SavedPrinter("p1", host, 9100, "", true)))
    }

    private fun intent(orderId: String, tableId: String) =
        Intent(app, OrderPrintService::class.java).putExtra("orderId", orderId).putExtra("tableId", tableId)

    /** Starts the service as a push would, waits until it stops itself; returns its last status text. */
    private fun run(orderId: String, tableId: String, timeoutMs: Long = 20_000): String {
        // Start id 1 is passed. get() returns the service instance, whose shadow records the stop
        // it asks for.
        val service = Robolectric.buildService(OrderPrintService::class.java, intent(orderId, tableId)).create().startCommand(0, 1).get()
        // waitUntil polls until the service has called stopSelf, or fails the run after timeoutMs.
        assertTrue(waitUntil(timeoutMs) { shadowOf(service).isStoppedBySelf })
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each status update reuses id 2001, so this notification's text is the last status the
        // service posted.
        return shadowOf(nm).getNotification(2001).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    private fun pending() = app.getSharedPreferences("pending_prints", Context.MODE_PRIVATE).getStringSet("pending_order_ids", emptySet())

    @Test
    fun printsTheTablesOrderOnceAndMarksItPrinted() {
        setUp()
        assertEquals("打印成功", run("1001", "12"))
        assertTrue(printer.awaitJobs(1, 5_000))
        // PrinterStandIn.text keeps empty lines, so the shop name and order number are expected at
        // fixed indexes 1 and 4.
        val ticket = PrinterStandIn.text(printer.jobs[0]).lines()
        assertEquals(listOf("Stand-in Bistro", "Order No: ORD20261201-0012"), listOf(ticket[1], ticket[4]))
        assertTrue(ticket.containsAll(listOf("Table: Main Hall-Table 12", "Guests: 4", "No peanuts", "2. Green Tea",
            "   + Extra honey", "   Note: Less ice", "   \$24.00 x 1 (Refunded)", "Subtotal:      \$96.50",
            "Discount:     -\$6.50", "Total Amount:  \$90.00")))
        assertEquals("--- cut ---", ticket.last())
        assertTrue(PrintedOrderStore.isOrderPrinted(app, 1001))

        // The same order a second time must end at a different status without opening a new job.
        assertEquals("订单已打印", run("1001", "12"))
        // Gives any late connection time to land before the job count is checked.
        Thread.sleep(300)
        assertEquals(1, printer.jobs.size)
        assertEquals(emptySet<String>(), pending())
    }

    @Test
    fun stopsWithoutLoginAutoPrintOrPrinterAndCachesNothing() {
        // Each step satisfies one more precondition, so each status names the first check still
        // unmet: no token, then auto print off, then no printer.
        setUp(token = false)
        assertEquals("未登录,打印失败", run("1001", "12"))
        setUp(autoPrint = false)
        assertEquals("自动打印已禁用", run("1001", "12"))
        // Removes the printer saved by the previous setUp, because setUp(host = null) leaves the
        // stored list as it is.
        store.savePrinters(emptyList())
        setUp(host = null)
        assertEquals("未配置打印机", run("1001", "12"))
        Thread.sleep(300)
        assertTrue(printer.jobs.isEmpty())
        assertEquals(emptySet<String>(), pending())
        assertFalse(PrintedOrderStore.isOrderPrinted(app, 1001))
    }

    @Test
    fun serverErrorAndPrinterDownAreRetriedThreeTimesAndCached() {
        setUp()
        var start = System.currentTimeMillis()
        assertEquals("获取订单失败,已缓存", run("2001", "99"))
        // three requests with a 2 s pause between them, then the status stays 2 s
        assertTrue(System.currentTimeMillis() - start in 6_000..9_500)
        assertEquals(setOf("2001"), pending())

        setUp(host = "127.0.0.9")
        start = System.currentTimeMillis()
        assertEquals("打印机连接失败", run("1002", "15"))
        assertTrue(System.currentTimeMillis() - start in 6_000..9_500)
        // The set accumulates: 2001 from the failed fetch stays while 1002 is added.
        assertEquals(setOf("2001", "1002"), pending())
        assertTrue(printer.jobs.isEmpty())
        assertFalse(PrintedOrderStore.isOrderPrinted(app, 1002))
    }

    @Test
    fun aJobEndingFirstLeavesTheOtherRunningAndTheLastOneStopsTheService() {
        setUp()
        // Marking 1001 as printed beforehand lets its job end quickly while the 2001 fetch keeps
        // failing.
        PrintedOrderStore.markOrderPrinted(app, 1001)
        val service = Robolectric.buildService(OrderPrintService::class.java, intent("1001", "12")).create().startCommand(0, 1)
            .withIntent(intent("2001", "99")).startCommand(0, 2).get()
        // the printed order's job ends after 1 s, the failing fetch's after about 6 s: only then is a stop asked
        assertTrue(waitUntil(12_000) { shadowOf(service).isStoppedBySelf })
        assertEquals(setOf("2001"), pending())
        // The stop is recorded with start id 2, the later start. stopSelf(startId) only ends a
        // service when it is given the most recent start id.
        assertEquals(2, shadowOf(service).stopSelfId)
    }
}
