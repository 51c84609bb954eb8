/*
 * Lets the user manage printers: saved printers and the auto-print flag are read from and written
 * to PrinterConfigStore, new printers are found with PrinterScanner, and a test page is sent
 * through PrinterManager with EscPosEncoder. A scan runs in lifecycleScope behind a non-cancelable
 * progress dialog that the scanner's progress callback updates. Results then appear in an inline
 * panel, where the adapter's selection fills selectedScannedPrinter and the add button saves it.
 * Each change to saved printers is written to the store and followed by reloadSavedPrinters, which
 * re-reads the store. All visible text is translated with the language code read once in onCreate.
 */
package com.restaurant.admin.printer

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.restaurant.admin.LayoutRes
import com.restaurant.admin.ViewIds
import com.restaurant.admin.utils.LanguageManager
import kotlinx.coroutines.launch

/**
 * PrinterSettingsActivity
 * Features:
 * - Auto Print toggle at top
 * - Network scan with progress dialog
 * - Single printer selection from scan results
 * - Saved printer list with default, test and delete actions
 */
class PrinterSettingsActivity : AppCompatActivity() {

    /**
     * Nothing is cached from the store: each action re-reads the saved list, changes a copy and
     * writes the whole list back.
     */
    private lateinit var configManager: PrinterConfigStore
    private lateinit var printerScanner: PrinterScanner
    private lateinit var printerAdapter: SavedPrinterAdapter
    private lateinit var scannedAdapter: ScannedPrinterAdapter

    // Views
    private lateinit var backButton: Button
    private lateinit var titleText: TextView
    private lateinit var autoPrintSwitch: Switch
    private lateinit var autoPrintTitle: TextView
    private lateinit var autoPrintDesc: TextView
    private lateinit var scanButton: Button
    private lateinit var printerList: RecyclerView
    private lateinit var emptyContainer: View
    private lateinit var emptyText: TextView
    private lateinit var emptyDesc: TextView
    private lateinit var savedCountText: TextView
    private lateinit var savedTitleText: TextView

    // Scan progress
    private var scanProgressDialog: AlertDialog? = null

    // Scan result (inline, not dialog)
    private lateinit var scanResultContainer: View
    private lateinit var scanResultTitle: TextView
    private lateinit var scannedPrinterList: RecyclerView
    private lateinit var scanEmptyText: TextView
    private lateinit var addSelectedPrinterButton: Button
    private lateinit var closeScanResultButton: Button

    // Selected printer from scan
    private var selectedScannedPrinter: PrinterEndpoint? = null
    /**
     * Read once in onCreate and passed to every LanguageManager call, so a language change
     * elsewhere shows up only when the activity is created again.
     */
    private var languageCode: String = "en"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_printer_settings)

        // Get language
        val prefs = getSharedPreferences("language_prefs", MODE_PRIVATE)
        // The elvis fallback covers a null returned by getString, so languageCode is never null
        // even if the stored value is missing.
        languageCode = prefs.getString("current_language", "en") ?: "en"

        // Initialize managers
        configManager = PrinterConfigStore(this)
        printerScanner = PrinterScanner(this)

        // Initialize views
        backButton = findViewById(ViewIds.backButton)
        titleText = findViewById(ViewIds.titleText)
        autoPrintSwitch = findViewById(ViewIds.autoPrintSwitch)
        autoPrintTitle = findViewById(ViewIds.autoPrintTitle)
        autoPrintDesc = findViewById(ViewIds.autoPrintDesc)
        scanButton = findViewById(ViewIds.scanButton)
        printerList = findViewById(ViewIds.printerList)
        emptyContainer = findViewById(ViewIds.emptyContainer)
        emptyText = findViewById(ViewIds.emptyText)
        emptyDesc = findViewById(ViewIds.emptyDesc)
        savedCountText = findViewById(ViewIds.savedCountText)
        savedTitleText = findViewById(ViewIds.savedTitleText)

        // Scan result views
        scanResultContainer = findViewById(ViewIds.scanResultContainer)
        scanResultTitle = findViewById(ViewIds.scanResultTitle)
        scannedPrinterList = findViewById(ViewIds.scannedPrinterList)
        scanEmptyText = findViewById(ViewIds.scanEmptyText)
        addSelectedPrinterButton = findViewById(ViewIds.addSelectedPrinterButton)
        closeScanResultButton = findViewById(ViewIds.closeScanResultButton)

        // Setup saved printers list
        printerAdapter = SavedPrinterAdapter(
            onSetDefault = { printer ->
                // Set as default printer
                val printers = configManager.getSavedPrinters().toMutableList()
                val exists = printers.any { it.id == printer.id }
                if (exists) {
                    // Every entry's isDefault flag is rewritten, not just the chosen one, so at
                    // most one saved printer carries the flag. The separate default id is then set
                    // to match.
                    printers.forEach { it.isDefault = it.id == printer.id }
                    configManager.savePrinters(printers)
                    configManager.setDefaultPrinterId(printer.id)
                }
                Toast.makeText(
                    this,
                    LanguageManager.translateFormatted(this, "set_as_default", arrayOf(printer.name), languageCode),
                    Toast.LENGTH_SHORT
                ).show()
                reloadSavedPrinters()
            },
            onTest = { printer ->
                lifecycleScope.launch {
                    // The coroutine belongs to lifecycleScope, so it is cancelled when the
                    // activity is destroyed.
                    try {
                        Toast.makeText(this@PrinterSettingsActivity, "🔄 Testing ${printer.name}...", Toast.LENGTH_SHORT).show()
                        val client = PrinterManager()
                        // A fresh client is built for each test; it connects to the saved host and
                        // port rather than reusing any shared connection.
                        val connected = client.connect(PrinterEndpoint(printer.host, printer.port))

                        if (connected) {
                            val encoder = EscPosEncoder()
                            val testData = encoder.formatTestPage(printer.host)
                            val success = client.print(testData)
                            // Disconnect runs right after the print attempt and before the result
                            // is reported. It is reached only when connect returned true.
                            client.disconnect()

                            if (success) {
                                Toast.makeText(
                                    this@PrinterSettingsActivity,
                                    LanguageManager.translate(this@PrinterSettingsActivity, "test_print_success", languageCode),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    this@PrinterSettingsActivity,
                                    LanguageManager.translate(this@PrinterSettingsActivity, "test_print_failed", languageCode),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            Toast.makeText(
                                this@PrinterSettingsActivity,
                                LanguageManager.translateFormatted(this@PrinterSettingsActivity, "connection_failed", arrayOf(printer.name), languageCode),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        // Any exception from connect, encoding or print ends up here. Its message,
                        // or "Unknown" when the message is null, fills the same connection_failed
                        // text used for a refused connection.
                        Toast.makeText(
                            this@PrinterSettingsActivity,
                            LanguageManager.translateFormatted(this@PrinterSettingsActivity, "connection_failed", arrayOf(e.message ?: "Unknown"), languageCode),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            },
            onDelete = { printer ->
                AlertDialog.Builder(this)
                    .setTitle(LanguageManager.translate(this@PrinterSettingsActivity, "delete_printer_title", languageCode))
                    .setMessage(LanguageManager.translateFormatted(
                        this@PrinterSettingsActivity,
                        "delete_printer_message",
                        arrayOf(printer.name),
                        languageCode
                    ))
                    .setPositiveButton(LanguageManager.translate(this@PrinterSettingsActivity, "delete", languageCode)) { _, _ ->
                        val printers = configManager.getSavedPrinters().filterNot { it.id == printer.id }
                        // The list without the deleted printer is written back. Other entries keep
                        // their isDefault flags, and no other printer is promoted to default.
                        configManager.savePrinters(printers)
                        if (configManager.getDefaultPrinterId() == printer.id) {
                            // The stored default id is cleared only when it pointed at the deleted
                            // printer, so the id never names a printer that is gone.
                            configManager.setDefaultPrinterId(null)
                        }
                        reloadSavedPrinters()
                    }
                    .setNegativeButton(LanguageManager.translate(this@PrinterSettingsActivity, "cancel", languageCode), null)
                    .show()
            }
        )
        printerList.layoutManager = LinearLayoutManager(this)
        printerList.adapter = printerAdapter

        // Setup scanned printer list with single selection
        scannedAdapter = ScannedPrinterAdapter { printer ->
            selectedScannedPrinter = printer
            // The add button stays hidden until the adapter reports a selection, so a click on it
            // normally finds a non-null selectedScannedPrinter.
            addSelectedPrinterButton.visibility = View.VISIBLE
        }
        scannedPrinterList.layoutManager = LinearLayoutManager(this)
        scannedPrinterList.adapter = scannedAdapter

        // Load auto-print setting
        autoPrintSwitch.isChecked = configManager.isAutoPrintEnabled()

        // Setup listeners
        backButton.setOnClickListener { finish() }

        // The switch is set from the store before this listener is attached, so loading the saved
        // value neither writes it back nor shows a toast.
        autoPrintSwitch.setOnCheckedChangeListener { _, isChecked ->
            configManager.setAutoPrintEnabled(isChecked)
            // Unlike the other messages on this screen, this text is not translated.
            val message = if (isChecked) "Auto print enabled" else "Auto print disabled"
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        // Scan for printers button
        scanButton.setOnClickListener {
            // Opening the dialog also disables the scan button, so a second scan cannot start
            // until showScanResults or the catch block enables it again.
            showScanProgressDialog()
            lifecycleScope.launch {
                try {
                    // 🔥 Pass progress callback to scanner
                    printerScanner.onProgress = { current, total ->
                        updateScanProgress(current, total)
                    }

                    // The progress callback is assigned before the scan starts, so updates reach
                    // the dialog from the first one.
                    val discovered = printerScanner.scanNetwork()
                    showScanResults(discovered)
                } catch (e: Exception) {
                    // Same cleanup as showScanResults: the dialog is dismissed, the field is
                    // cleared and the button is enabled again, so a failed scan does not leave the
                    // screen blocked.
                    scanProgressDialog?.dismiss()
                    scanProgressDialog = null
                    scanButton.isEnabled = true
                    Toast.makeText(
                        this@PrinterSettingsActivity,
                        LanguageManager.translateFormatted(this@PrinterSettingsActivity, "connection_failed", arrayOf(e.message ?: "Unknown"), languageCode),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        // Add selected printer button
        addSelectedPrinterButton.setOnClickListener {
            val printer = selectedScannedPrinter
            if (printer != null) {
                val printers = configManager.getSavedPrinters().toMutableList()
                // Duplicates are detected by address only, not by id or name.
                val alreadyExists = printers.any { it.address == printer.address }

                if (alreadyExists) {
                    Toast.makeText(
                        this,
                        LanguageManager.translate(this, "printer_exists", languageCode),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // The new entry becomes default only when no printers were saved. For example,
                    // with zero saved printers the first one added gets isDefault = true; with one
                    // already saved it gets false. Only the flag is set here, not the stored
                    // default id.
                    val newPrinter = SavedPrinter.fromEndpoint(printer, isDefault = printers.isEmpty())
                    printers.add(newPrinter)
                    configManager.savePrinters(printers)

                    Toast.makeText(
                        this,
                        LanguageManager.translateFormatted(this, "printer_added", arrayOf(printer.address), languageCode),
                        Toast.LENGTH_SHORT
                    ).show()
                    reloadSavedPrinters()
                }

                // Hide the scan result container after adding
                scanResultContainer.visibility = View.GONE
                selectedScannedPrinter = null
                addSelectedPrinterButton.visibility = View.GONE
            }
        }

        // Close scan result container button
        closeScanResultButton.setOnClickListener {
            scanResultContainer.visibility = View.GONE
            // Closing discards the selection and hides the add button, so reopening the panel
            // after a new scan starts without a stale choice.
            selectedScannedPrinter = null
            addSelectedPrinterButton.visibility = View.GONE
        }

        // Load initial data
        reloadSavedPrinters()

        // Update texts with language
        updateTexts()
    }

    /**
     * Sets every translatable label on the screen. It runs once at the end of onCreate, after all
     * views are bound.
     */
    private fun updateTexts() {
        titleText.text = LanguageManager.translate(this, "printer_settings_title", languageCode)
        autoPrintTitle.text = LanguageManager.translate(this, "auto_print", languageCode)
        autoPrintDesc.text = LanguageManager.translate(this, "auto_print_desc", languageCode)
        scanButton.text = LanguageManager.translate(this, "scan_printers", languageCode)
        addSelectedPrinterButton.text = LanguageManager.translate(this, "add_selected", languageCode)
        closeScanResultButton.text = LanguageManager.translate(this, "close", languageCode)
        emptyText.text = LanguageManager.translate(this, "no_printers", languageCode)
        emptyDesc.text = LanguageManager.translate(this, "no_printers_desc", languageCode)
        scanResultTitle.text = LanguageManager.translate(this, "scan_results_title", languageCode)
        savedTitleText.text = LanguageManager.translate(this, "saved_printers_title", languageCode)
    }

    /**
     * Re-reads the store on each call and updates the list and the count label.
     */
    private fun reloadSavedPrinters() {
        val printers = configManager.getSavedPrinters()

        if (printers.isEmpty()) {
            // With no printers the adapter is not given an empty list; it keeps its old rows, but
            // the whole list is hidden behind the empty state.
            setEmptyStateVisible(true)
            savedCountText.text = LanguageManager.translateFormatted(
                this,
                "saved_printers_count",
                arrayOf(0),
                languageCode
            )
        } else {
            setEmptyStateVisible(false)
            printerAdapter.replaceAll(printers)
            savedCountText.text = LanguageManager.translateFormatted(
                this,
                "saved_printers_count",
                arrayOf(printers.size),
                languageCode
            )
        }
    }

    /**
     * Shows exactly one of the empty-state container and the saved list, never both.
     */
    private fun setEmptyStateVisible(isVisible: Boolean) {
        if (isVisible) {
            emptyContainer.visibility = View.VISIBLE
            printerList.visibility = View.GONE
        } else {
            emptyContainer.visibility = View.GONE
            printerList.visibility = View.VISIBLE
        }
    }

    /**
     * Stores the dialog in scanProgressDialog so updateScanProgress can change its message and the
     * result and error paths can dismiss it.
     */
    private fun showScanProgressDialog() {
        // Create dialog with loading indicator
        scanProgressDialog = AlertDialog.Builder(this)
            .setTitle("Searching for Printers")
            .setMessage("Scanning local network (192.168.1.x)...\n\nPlease wait 30-40 seconds.\nDo not close this screen.")
            .setCancelable(false)
            .create()

        scanProgressDialog?.show()
        scanButton.isEnabled = false
    }

    /**
     * Expects total above zero and current between 0 and total. A zero total fails the integer
     * division, and a percent above 100 makes the empty-bar count negative, which repeat rejects.
     */
    private fun updateScanProgress(current: Int, total: Int) {
        val percent = (current * 100) / total
        // Draws a 20-cell bar with one filled cell per 5 percent. For example, current 37 of total
        // 150 gives 3700 / 150 = 24 percent, so 24 / 5 = 4 filled cells and 16 empty ones.
        val bars = "█".repeat(percent / 5) + "░".repeat(20 - percent / 5)

        // Nothing happens if no dialog is showing, because the safe call skips a null
        // scanProgressDialog.
        scanProgressDialog?.setMessage(
            LanguageManager.translateFormatted(
                this,
                "scan_progress",
                arrayOf(current, total, percent, bars),
                languageCode
            )
        )
    }

    /**
     * Called only after a successful scan. It ends the progress state first, so the dialog is gone
     * and the button is enabled again before the panel appears.
     */
    private fun showScanResults(discovered: List<PrinterEndpoint>) {
        scanProgressDialog?.dismiss()
        scanProgressDialog = null
        scanButton.isEnabled = true

        // Show the scan result container
        scanResultContainer.visibility = View.VISIBLE

        if (discovered.isEmpty()) {
            scannedPrinterList.visibility = View.GONE
            scanEmptyText.visibility = View.VISIBLE
            // With no results the add button is hidden, so an earlier selection cannot be added
            // from an empty result panel.
            addSelectedPrinterButton.visibility = View.GONE
            // Show a toast notification
            Toast.makeText(
                this,
                LanguageManager.translate(this, "no_printers_found", languageCode),
                Toast.LENGTH_LONG
            ).show()
        } else {
            scannedPrinterList.visibility = View.VISIBLE
            scanEmptyText.visibility = View.GONE
            // The adapter selects the first entry and reports it through its callback
            scannedAdapter.replaceAll(discovered)

            // Show success toast
            Toast.makeText(
                this,
                "✅ Found ${discovered.size} printer${if (discovered.size > 1) "s" else ""}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private companion object {
        const val DEFAULT_FLAGS = 0
    }
}
