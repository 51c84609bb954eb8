/*
 * Checks the bytes EscPosEncoder produces for printed tickets, using PrinterStandIn.text to turn
 * them back into readable lines. One test compares a whole English order ticket line by line,
 * along with its leading reset and code-page bytes and its trailing cut. The other checks that a
 * Chinese kitchen order prints most lines as text but sends two as raster images, then walks the
 * raw bytes to count image rows.
 */
package com.restaurant.admin.printer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class EscPosEncoderTest {

    /**
     * Reads n bytes starting at from as unsigned 0..255 values. Kotlin bytes are signed, so values
     * of 0x80 and above would otherwise compare as negatives.
     */
    private fun ByteArray.ints(from: Int, n: Int) = (from until from + n).map { this[it].toInt() and 0xFF }

    @Test
    fun orderTicketLinesTotalsAndCut() {
        val order = OrderPrintData("ORD-1", "2026-12-01 12:00:00", 1, "Preparing", "Bistro", "Hall", "T1", 3,
            orderRemark = "No peanuts", subtotal = 28.0, serviceFee = 2.0, discount = 1.5, actualAmount = 28.5,
            dishes = listOf(DishItem("Noodles", 12.5, 2, "Egg", "Hot", false), DishItem("Tea", 3.0, 1, "", null, true)))
        // formatOrderTicket is called on an instance, while formatKitchenOrder below is called on
        // the class itself.
        val bytes = EscPosEncoder().formatOrderTicket(order, "en")
        assertEquals(listOf(0x1B, 0x40, 0x1B, 0x74, 0x0F), bytes.ints(0, 5)) // reset, code page
        assertEquals(listOf(0x1D, 0x56, 0x00), bytes.ints(bytes.size - 3, 3)) // full cut
        val sep = "=".repeat(32)
        val dash = "-".repeat(32)
        val heavy = "━".repeat(32)
        // Worked amounts: Noodles 12.50 x 2 = 25.00, and Tea 3.00 is marked refunded. The subtotal
        // of 28.00 plus the 2.00 service fee minus the 1.50 discount gives the 28.50 total passed
        // in.
        assertEquals(listOf(sep, "Bistro", sep, "", "Order No: ORD-1", "Time: 2026-12-01 12:00:00", "Status: Preparing", dash, "",
            "[Table Info]", "Table: Hall-T1", "Guests: 3", "", "[Order Notes]", "No peanuts", "", dash, "[Dishes]", "",
            "1. Noodles", "   \$12.50 x 2 = \$25.00", "   + Egg", "   Note: Hot", "",
            "2. Tea", "   \$3.00 x 1 (Refunded)", "", dash, "[Amount Details]", "",
            "Subtotal:      \$28.00", "Service Fee:   \$2.00", "Discount:     -\$1.50", heavy, "Total Amount:  \$28.50", heavy,
            "", "", "Thank You!", sep, "", "", "", "--- cut ---"), PrinterStandIn.text(bytes).lines())
    }

    @Test
    fun chineseTextGoesOutAsRasterRows() {
        val dish = DishItem(1, "宫保鸡丁", 38.0, 1, 38.0, "加辣", "", 0, 0, false)
        val order = KitchenOrderData("KITCHEN_ORDER", "Bistro", "K-1", 1, 0, 1, "Preparing", "T15", "Terrace", 15, 2, "",
            listOf(dish), 38.0, 38.0, 0.0, false, 38.0, false, "", 0, "", orderRemark = "一")
        val bytes = EscPosEncoder.formatKitchenOrder(order, "zh")
        val lines = PrinterStandIn.text(bytes).lines().filter { it.isNotEmpty() }
        assertTrue(lines.containsAll(listOf("制作单", "订单号: K-1", "批次: 第1次下单", "1. 宫保鸡丁        x1", "   价格: 38.00", "整单备注:")))
        // the add-on line and the order note are images: per row one GS v 0 image, 48 bytes (384 dots) wide
        // and 1 row high, its data right behind it
        assertEquals(2, lines.count { it == "[raster image: 44 rows]" })
        var rows = 0
        var i = 0
        // The loop stops one byte short of the end so that bytes[i + 1] stays in range.
        while (i < bytes.size - 1) {
            // On a match it skips 8 + 48 bytes: the 2 command bytes, the 6 header bytes checked
            // next, and the 48 data bytes. This keeps image data from being mistaken for a
            // command.
            if (bytes[i].toInt() == 0x1D && bytes[i + 1].toInt() == 0x76) {
                assertEquals(listOf(0x30, 0x00, 48, 0, 1, 0), bytes.ints(i + 2, 6))
                rows++
                i += 8 + 48
            } else i++
        }
        // Two images of 44 rows each, with one command per row, give 88.
        assertEquals(88, rows)
    }
}
