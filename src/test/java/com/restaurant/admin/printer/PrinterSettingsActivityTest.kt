package com.restaurant.admin.printer

import com.restaurant.admin.waitUntil
import android.app.AlertDialog
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.restaurant.admin.ViewIds
import java.net.InetAddress
import java.time.Duration
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import standin.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class PrinterSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = PrinterConfigStore(app)
    private val printers = mutableListOf<PrinterStandIn>()

    @After
    fun stop() = printers.forEach { it.stop() }

    private fun open(language: String): PrinterSettingsActivity {
        // The language choice has to be stored before the activity is built, since the expected
        // labels are already in that language on the first screen.
        app.getSharedPreferences("language_prefs", Context.MODE_PRIVATE).edit().putString("current_language", language).commit()
        val info = ShadowWifiInfo.newInstance()
        // Puts the device on 127.0.0.x, the block the scan walks. The listeners at .2 and .3 sit
        // inside it.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.77"))
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        return Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup().get()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Taps scan and runs the main looper one task at a time; returns the progress counts shown. */
    private fun scan(a: PrinterSettingsActivity): List<Int> {
        // The button must stay disabled from the click until the dialog closes.
        a.findViewById<Button>(ViewIds.scanButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(a.findViewById<Button>(ViewIds.scanButton).isEnabled)
        val looper = shadowOf(Looper.getMainLooper())
        val counts = mutableListOf<Int>()
        val end = System.currentTimeMillis() + 20_000
        // Runs main-looper tasks one at a time so no progress update is skipped. When the looper
        // is idle it sleeps briefly, waiting for results posted from other threads. It stops once
        // the dialog closes or after 20 s.
        while (dialog.isShowing && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            // Reads n from the dialog's "n / 254" text. A value is recorded only when it changes,
            // so a full scan yields 1, 2, …, 254 once each.
            val n = Regex("(\\d+) / 254").find(shadowOf(dialog).message)?.groupValues?.get(1)?.toInt()
            if (n != null && n != counts.lastOrNull()) counts += n
        }
        // Runs what was posted along with the dismissal, such as the result toast and the list
        // refresh, before the checks.
        looper.idle()
        assertFalse(dialog.isShowing)
        assertTrue(a.findViewById<Button>(ViewIds.scanButton).isEnabled)
        return counts
    }

    private fun rows(a: PrinterSettingsActivity, id: Int): List<View> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // lets the next frame lay the list out
        val list = a.findViewById<RecyclerView>(id)
        // childCount covers only the rows that have been laid out, which is why rows() idles
        // first.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun scanAddSetDefaultTestPrintAndDelete() {
        printers += listOf("127.0.0.2", "127.0.0.3").map { PrinterStandIn.start(it, 9100, Paths.get("target/printer-jobs/settings-$it")) }
        val a = open("en")
        assertEquals("🖨️ Printer Settings", text(a.window.decorView, ViewIds.titleText))
        assertEquals("No Printers", text(a.window.decorView, ViewIds.emptyText))
        assertEquals("0 printer(s)", text(a.window.decorView, ViewIds.savedCountText))
        assertEquals(View.VISIBLE, a.findViewById<View>(ViewIds.emptyContainer).visibility)
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.printerList).visibility)

        val switch = a.findViewById<Switch>(ViewIds.autoPrintSwitch)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(store.isAutoPrintEnabled())
        assertEquals("Auto print enabled", ShadowToast.getTextOfLatestToast())

        // Every address from .1 to .254 is expected to show in order.
        assertEquals((1..254).toList(), scan(a))
        assertEquals("✅ Found 2 printers", ShadowToast.getTextOfLatestToast())
        val found = rows(a, ViewIds.scannedPrinterList)
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), found.map { text(it, ViewIds.ipAddressText) })
        // The first found printer comes preselected.
        assertEquals(listOf(true, false), found.map { it.findViewById<RadioButton>(ViewIds.radioButton).isChecked })
        val add = a.findViewById<Button>(ViewIds.addSelectedPrinterButton)
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        assertEquals("printer_added", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.scanResultContainer).visibility)
        assertEquals("1 printer(s)", text(a.window.decorView, ViewIds.savedCountText))
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.emptyContainer).visibility)
        // The first printer added becomes the default.
        assertTrue(store.getSavedPrinters().single().isDefault)

        // A repeat scan preselects .2 again, and adding it a second time must be refused while the
        // stored count stays at 1.
        scan(a)
        add.performClick()
        assertEquals("printer_exists", ShadowToast.getTextOfLatestToast())
        assertEquals(1, store.getSavedPrinters().size)

        scan(a)
        rows(a, ViewIds.scannedPrinterList)[1].performClick()
        add.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2 printer(s)", text(a.window.decorView, ViewIds.savedCountText))
        val (first, second) = store.getSavedPrinters()
        assertEquals("127.0.0.3", second.ipAddress)
        // A printer added after the first one is not made the default.
        assertFalse(second.isDefault)

        var saved = rows(a, ViewIds.printerList)
        assertEquals(listOf("127.0.0.2:9100", "127.0.0.3:9100"), saved.map { text(it, ViewIds.ipAddressText) })
        assertEquals(listOf(View.VISIBLE, View.GONE), saved.map { it.findViewById<View>(ViewIds.defaultBadge).visibility })
        // The default row's set-default button is disabled.
        assertFalse(saved[0].findViewById<Button>(ViewIds.setDefaultButton).isEnabled)
        saved[1].findViewById<Button>(ViewIds.setDefaultButton).performClick()
        assertEquals("✅ Set as default: 127.0.0.3:9100", ShadowToast.getTextOfLatestToast())
        assertEquals(second.id, store.getDefaultPrinterId())
        shadowOf(Looper.getMainLooper()).idle()
        saved = rows(a, ViewIds.printerList)
        assertEquals(listOf(View.GONE, View.VISIBLE), saved.map { it.findViewById<View>(ViewIds.defaultBadge).visibility })

        // The test page goes to the tapped row's printer, not to the default or the first entry.
        saved[1].findViewById<Button>(ViewIds.testButton).performClick()
        // The print finishes off the main thread, so the toast is polled rather than read at once.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "✅ Test print successful" })
        assertTrue(printers[1].awaitJobs(1, 5_000))
        val page = PrinterStandIn.text(printers[1].jobs[0]).lines()
        assertEquals(listOf("Test Content 123", "", "Current Time:"), page.take(3))
        assertTrue(page[3].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("--- cut ---", page.last())
        assertTrue(printers[0].jobs.isEmpty())

        saved[1].findViewById<Button>(ViewIds.deleteButton).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete Printer", shadowOf(ask).title)
        assertEquals("Are you sure you want to delete this printer?\n\n127.0.0.3:9100", shadowOf(ask).message)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Deleting the default printer leaves no default at all: the remaining printer is not
        // promoted.
        assertNull(store.getDefaultPrinterId())
        assertEquals(listOf(first.id), store.getSavedPrinters().map { it.id })
        assertEquals("1 printer(s)", text(a.window.decorView, ViewIds.savedCountText))
    }

    @Test
    fun chineseLabelsSavedSwitchAndEmptyScan() {
        // The flag is stored before opening, so the switch must start checked from saved state.
        store.setAutoPrintEnabled(true)
        val a = open("zh")
        assertTrue(a.findViewById<Switch>(ViewIds.autoPrintSwitch).isChecked)
        assertEquals("🖨️ 打印机设置", text(a.window.decorView, ViewIds.titleText))
        assertEquals("自动打印", text(a.window.decorView, ViewIds.autoPrintTitle))
        assertEquals("🔍 扫描打印机", text(a.window.decorView, ViewIds.scanButton))
        assertEquals("暂无打印机", text(a.window.decorView, ViewIds.emptyText))
        assertEquals("0 台", text(a.window.decorView, ViewIds.savedCountText))
        // No listeners run in this test, so the full scan finds nothing.
        scan(a)
        assertEquals("⚠️ 未发现打印机", ShadowToast.getTextOfLatestToast())
        // An empty scan shows the empty text and hides the add button.
        assertEquals(View.VISIBLE, a.findViewById<View>(ViewIds.scanEmptyText).visibility)
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.addSelectedPrinterButton).visibility)
    }
}
