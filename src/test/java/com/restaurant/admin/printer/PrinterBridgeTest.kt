package com.restaurant.admin.printer

import android.content.Intent
import java.nio.file.Paths
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class PrinterBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = PrinterConfigStore(app)
    private val printer = PrinterStandIn.start("127.0.0.2", 9100, Paths.get("target/printer-jobs/bridge"))
    private val bridge = PrinterJavaScriptInterface(app)

    init {
        // The default zone is set before any test body runs, so the epoch millisecond values in
        // KITCHEN and BILL print as the UTC times asserted. For example, 1764594000000 −
        // 1764590400000 = 3600000 ms, which turns the 12:00:00 creation into a 13:00:00 delivery
        // time.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")) // ticket times below are UTC
    }

    @After
    fun stop() = printer.stop()

    /**
     * Saves one default printer, aliased Bar, at the PrinterStandIn's address.
     */
    private fun savePrinter(autoPrint: Boolean = true) {
        store.savePrinters(listOf(SavedPrinter("p1", "127.0.0.2", 9100, "Bar", true)))
        store.setAutoPrintEnabled(autoPrint)
    }

    /**
     * Waits for the first job, then allows 300 ms more and requires exactly one. A second
     * connection for the same call therefore fails the test. Empty lines are kept in the result.
     */
    private fun ticket(): List<String> {
        assertTrue(printer.awaitJobs(1, 10_000))
        Thread.sleep(300)
        assertEquals(1, printer.jobs.size)
        return PrinterStandIn.text(printer.jobs[0]).lines()
    }

    @Test
    fun configSettingsAndPrintedFlag() {
        var config = JSONObject(bridge.getPrinterConfig())
        // An empty store reports hasPrinter and autoPrintEnabled as false and leaves out
        // defaultPrinter entirely.
        assertFalse(config.getBoolean("hasPrinter") || config.getBoolean("autoPrintEnabled") || config.has("defaultPrinter"))
        assertEquals(0, config.getJSONArray("printers").length())
        savePrinter()
        config = JSONObject(bridge.getPrinterConfig())
        assertTrue(config.getBoolean("hasPrinter") && config.getBoolean("autoPrintEnabled"))
        assertEquals("127.0.0.2:9100", config.getJSONObject("defaultPrinter").let { "${it.getString("ipAddress")}:${it.getInt("port")}" })
        val saved = config.getJSONArray("printers").getJSONObject(0)
        // The saved printer's JSON fields are read back in the same order as the SavedPrinter
        // constructor arguments.
        assertEquals(listOf("p1", "127.0.0.2", 9100, "Bar", true), listOf("id", "ipAddress", "port", "alias", "isDefault").map { saved.get(it) })

        bridge.openSettings()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PrinterSettingsActivity::class.java.name, started.component!!.className)
        // The activity is started from the application context, which on Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertFalse(bridge.isOrderPrinted("1001"))
        PrintedOrderStore.markOrderPrinted(app, 1001)
        assertTrue(bridge.isOrderPrinted("1001"))
        assertFalse(bridge.isOrderPrinted("1002"))
        // The ids come in as strings while the store is marked with numbers. A non-numeric id must
        // answer false rather than throw.
        assertFalse(bridge.isOrderPrinted("abc"))
    }

    @Test
    fun newOrdersPrintOnOneConnectionAndBadCallsPrintNothing() {
        // Only the last call below should print. The earlier ones meet, in turn, no printer, auto
        // print off, malformed JSON and an empty orderList.
        store.setAutoPrintEnabled(true)
        bridge.onNewOrder(ORDERS) // no printer
        savePrinter(autoPrint = false)
        bridge.onNewOrder(ORDERS)
        store.setAutoPrintEnabled(true)
        bridge.onNewOrder("{not json")
        bridge.onNewOrder("""{"orderList":[]}""")
        bridge.onNewOrder(ORDERS)
        // Two orders end in two cuts, giving three pieces. The destructuring keeps the first two,
        // and the piece after the last cut is ignored.
        val (first, second) = ticket().joinToString("\n").split("--- cut ---").map { it.lines() }
        // Soup prints 12.50 × 2 = 25.00. Its add-on selection g1 → [o1, o2] resolves to Cheese
        // with +1.50 and Onion with no price, since its priceValue is 0. Tea has no num, so x 1 is
        // expected. Its refundStatus 2 adds "(Refunded)". No fee field is sent, yet 2.00 is
        // expected, which equals 27 − (30 − 5).
        assertTrue(first.containsAll(listOf("Bistro", "Order No: ORD-42", "Status: Preparing", "Table: Hall-T5", "Guests: 2", "No salt",
            "1. Soup", "   \$12.50 x 2 = \$25.00", "   + Cheese +\$1.50, Onion", "   Note: Hot", "2. Tea", "   \$5.00 x 1 (Refunded)",
            "Subtotal:      \$30.00", "Service Fee:   \$2.00", "Discount:     -\$5.00", "Total Amount:  \$27.00")))
        // The second order has no id, shop, table or area, so orderNo ORD-B and default names are
        // expected. Its state 9 prints "Unknown", where state 1 printed "Preparing".
        assertTrue(second.containsAll(listOf("Sample Diner", "Order No: ORD-B", "Status: Unknown", "Table: Main-Table",
            "1. Cake", "   \$8.00 x 1 = \$8.00", "Total Amount:  \$8.00")))
        // An order without a remark, a fee difference or a discount prints none of those lines.
        assertFalse(second.any { it.startsWith("[Order Notes]") || it.startsWith("Service Fee") || it.startsWith("Discount") })
    }

    @Test
    fun kitchenOrderShowsRefundsAddOnsDeliveryAndTotals() {
        // The kitchen ticket honours the auto-print flag, so the first call sends nothing and
        // ticket() still sees exactly one job.
        savePrinter(autoPrint = false)
        bridge.printKitchenOrder(KITCHEN) // auto print off: nothing
        store.setAutoPrintEnabled(true)
        bridge.printKitchenOrder(KITCHEN)
        // Fish with refundStatus 2 is marked [REFUNDED]. Rice with refundStatus 1 and
        // refundQuantity 1 is marked [PARTIAL -1]. Cola has status 1 but no quantity, so it gets
        // no marker, and its "null" add-on and empty remark add nothing. The batch subtotal 52.50
        // is printed as sent, not summed: the lines add up to 20 + 20 + 9 + 2.5 = 51.5.
        assertEquals(listOf(SEP, "Bistro", "Kitchen Order", SEP, "Order No: K-7", "Batch: Order #2", "Time: 2025-12-01 12:00:00",
            DASH, "Area: Hall", "Table: T5", "Guests: 4", "Staff: Ann", DASH, "Dishes:", DASH,
            "1. Soup        x2", "   Price: 10.00", "   Add-On: Extra egg", "   Dish Note: Hot",
            "[REFUNDED] 2. Fish        x1", "   Price: 20.00", "[PARTIAL -1] 3. Rice        x3", "   Price: 3.00",
            "4. Cola        x1", "   Price: 2.50", DASH, "Order Note:", "Quick please", DASH,
            "Delivery:", "  Type: Scheduled", "  Time: 2025-12-01 13:00:00", "  Notes: Ring twice", DASH,
            "Batch Subtotal (Batch: Order #2): 52.50", "All Batches Total: 80.00", "Service Fee: 8.00", SEP, "--- cut ---"),
            ticket().filter { it.isNotEmpty() })
    }

    @Test
    fun customerBillShowsBatchesTotalsAndTaxes() {
        // Unlike the kitchen ticket, the bill prints with auto print off.
        savePrinter(autoPrint = false)
        bridge.printCustomerBill(BILL)
        val lines = ticket().filter { it.isNotEmpty() }
        // The date line shows the current time, so only its pattern is checked, and it is then
        // dropped from the full comparison.
        assertTrue(lines[5].matches(Regex("Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // Batch times 30 minutes apart print as 12:00 and 12:30. Refunded and partial dishes keep
        // their full line totals: Rice is 3 × 3 = 9.00. The bill puts the refund marker after the
        // item number, whereas the kitchen ticket puts it first.
        assertEquals(listOf(SEP, "Bistro", "BILL", SEP, "Order No: B-9", "Cashier: Ann", DASH, "Area: Hall", "Table: T5", DASH,
            "[Order #1 - 12:00]", "1. Soup        x2", "   10.00 x 2 = 20.00", "   Add-On: Extra egg",
            "2. [REFUNDED] Fish        x1", "   20.00 x 1 = 20.00",
            "[Order #2 - 12:30]", "1. [PARTIAL -1] Rice        x3", "   3.00 x 3 = 9.00", "   Dish Note: Soft", DASH,
            "Subtotal:           49.00", "Refund:            -23.00", "Service Fee (10%):  2.60", "Discount:          -1.60", DASH,
            "TOTAL:              27.00", SEP, "Tax Details:", "  VAT (16%):        3.72", "  CTL (2%):         0.47",
            "  (Included in total)", SEP, "Thank you!", SEP, "--- cut ---"), lines.filterIndexed { i, _ -> i != 5 })
    }

    @Test
    fun testPrintNeedsADefaultPrinterAndSendsTheTestPage() {
        // With no default printer the call returns false and sends nothing.
        assertFalse(bridge.testPrint())
        savePrinter(autoPrint = false)
        // The test page ignores the auto-print flag and needs only a default printer.
        assertTrue(bridge.testPrint())
        val page = ticket()
        assertEquals(listOf("Test Content 123", "", "Current Time:"), page.take(3))
        assertEquals("--- cut ---", page.last())
    }

    @Test
    fun printCallsMadeTogetherEachSendTheirWholeTicket() {
        // Both calls are made back to back with auto print on, and each must reach the printer on
        // its own connection.
        savePrinter()
        bridge.printKitchenOrder(KITCHEN)
        bridge.printCustomerBill(BILL)
        assertTrue(printer.awaitJobs(2, 10_000))
        Thread.sleep(300)
        val tickets = printer.jobs.map { job -> PrinterStandIn.text(job).lines().filter { it.isNotEmpty() } }
        // After empty lines are removed, index 2 is the ticket title, following the rule line and
        // the shop name.
        assertEquals(setOf("Kitchen Order", "BILL"), tickets.map { it[2] }.toSet())
        // Exactly one cut per job shows the two tickets were neither merged nor interleaved on one
        // connection.
        tickets.forEach { assertEquals(listOf("--- cut ---"), it.filter { line -> line.contains("cut") }) }
    }

    companion object {
        /**
         * These are the 32-character rule lines as they appear on the kitchen ticket and the bill.
         */
        val SEP = "=".repeat(32)
        val DASH = "-".repeat(32)
        const val KITCHEN = """{"shopName":"Bistro","orderNo":"K-7","orderBatch":2,"createdAt":1764590400000,
            "tableName":"T5","areaName":"Hall","dinersNum":4,"staffName":"Ann",
            "dishes":[{"name":"Soup","price":10,"num":2,"addOns":"Extra egg","remark":"Hot"},
              {"name":"Fish","price":20,"num":1,"refundStatus":2},
              {"name":"Rice","price":3,"num":3,"refundStatus":1,"refundQuantity":1},
              {"name":"Cola","price":2.5,"num":1,"refundStatus":1,"addOns":"null","remark":""}],
            "subtotal":52.5,"totalPrice":80,"serviceFee":8,"serviceFeeEnabled":true,
            "deliveryTimeEnabled":true,"deliveryType":"scheduled","scheduledDeliveryTime":1764594000000,
            "deliveryNotes":"Ring twice","orderRemark":"Quick please"}"""
        /**
         * The amounts agree with one another: the refund 23 is Fish 20 plus one Rice at 3. The fee
         * 2.6 is 10% of 49 − 23 = 26. Then 26 + 2.6 − 1.6 = 27, the actualAmount.
         */
        const val BILL = """{"shopName":"Bistro","orderNo":"B-9","staffName":"Ann","tableName":"T5","areaName":"Hall",
            "dishGroups":[{"batch":1,"batchTime":1764590400000,"dishes":[{"name":"Soup","price":10,"num":2,"addOns":"Extra egg"},
                {"name":"Fish","price":20,"num":1,"refundStatus":2}]},
              {"batch":2,"batchTime":1764592200000,"dishes":[{"name":"Rice","price":3,"num":3,"refundStatus":1,"refundQuantity":1,"remark":"Soft"}]}],
            "subtotal":49,"refundAmount":23,"serviceFee":2.6,"serviceFeeRate":10,"discount":1.6,"actualAmount":27,
            "vatRate":16,"ctlRate":2,"vatAmount":3.72,"ctlAmount":0.47}"""
        /**
         * customAddOns and customAddOnSelections are JSON encoded inside strings. Soup's price is
         * also a string, "12.50", while the other prices are numbers.
         */
        const val ORDERS = """{"orderList":[{"id":42,"shopName":"Bistro","tableName":"T5","areaName":"Hall","dinersNum":2,"state":1,
              "totalPrice":30,"discountAmount":5,"actualAmount":27,"orderRemark":"No salt",
              "dishes":[{"name":"Soup","price":"12.50","num":2,"remark":"Hot",
                "customAddOns":"[{\"id\":\"g1\",\"options\":[{\"id\":\"o1\",\"name\":\"Cheese\",\"priceValue\":1.5},{\"id\":\"o2\",\"name\":\"Onion\",\"priceValue\":0}]}]",
                "customAddOnSelections":"{\"g1\":[\"o1\",\"o2\"]}"},{"name":"Tea","price":5,"refundStatus":2}]},
            {"orderNo":"ORD-B","state":9,"totalPrice":8,"dishes":[{"name":"Cake","price":8}]}]}"""
    }
}
