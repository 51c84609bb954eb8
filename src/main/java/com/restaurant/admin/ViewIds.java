/*
 * Holds integer view IDs, one per named view, for the app's buttons, switches, text views, lists,
 * containers, a scroll view and a WebView. Each field is a non-final static int, so code can
 * overwrite it, and every later lookup then uses the new value. Entries are sorted by name, and
 * their values rise in that same order.
 */
package com.restaurant.admin;

public abstract class ViewIds {
    public static int actionButton = 0x7f080030;
    public static int addSelectedPrinterButton = 0x7f080048;
    public static int aliasText = 0x7f08004c;
    public static int autoPrintDesc = 0x7f08005c;
    public static int autoPrintSwitch = 0x7f08005d;
    public static int autoPrintTitle = 0x7f08005e;
    public static int backButton = 0x7f08005f;
    /**
     * Each ID here is one view; clearButton, copyButton and deleteButton are separate entries, not
     * one shared ID.
     */
    public static int clearButton = 0x7f08007c;
    public static int closeScanResultButton = 0x7f080081;
    public static int copyButton = 0x7f08008d;
    public static int debugButton = 0x7f080097;
    public static int defaultBadge = 0x7f08009b;
    public static int deleteButton = 0x7f08009d;
    public static int descriptionText = 0x7f0800a0;
    public static int deviceInfoTextView = 0x7f0800a6;
    /**
     * The empty and loading groups each have a container ID apart from their child views, so a
     * whole group can be found with one lookup.
     */
    public static int emptyContainer = 0x7f0800c1;
    public static int emptyDesc = 0x7f0800c2;
    public static int emptyText = 0x7f0800c3;
    public static int enableDebugSwitch = 0x7f0800c4;
    public static int ipAddressText = 0x7f0800f9;
    public static int loadingContainer = 0x7f080109;
    public static int loadingProgress = 0x7f08010a;
    public static int loadingText = 0x7f08010b;
    public static int logTextView = 0x7f08010c;
    public static int logoutButton = 0x7f08010d;
    public static int portText = 0x7f08017c;
    public static int printerButton = 0x7f080180;
    public static int printerCard = 0x7f080181;
    public static int printerItem = 0x7f080182;
    public static int printerList = 0x7f080183;
    public static int progressText = 0x7f080184;
    public static int radioButton = 0x7f080188;
    public static int savedCountText = 0x7f080195;
    public static int savedTitleText = 0x7f080196;
    /**
     * The scan entries cover the button, the empty text, the result container and its title, and
     * the list of scanned printers as separate IDs.
     */
    public static int scanButton = 0x7f080199;
    public static int scanEmptyText = 0x7f08019a;
    public static int scanResultContainer = 0x7f08019b;
    public static int scanResultTitle = 0x7f08019c;
    public static int scannedPrinterList = 0x7f08019d;
    public static int scrollView = 0x7f0801a2;
    public static int sendTestPushButton = 0x7f0801b1;
    public static int setDefaultButton = 0x7f0801b2;
    public static int simulatorButton = 0x7f0801b9;
    public static int skipButton = 0x7f0801bb;
    public static int statusBadge = 0x7f0801d7;
    public static int statusTextView = 0x7f0801d8;
    /**
     * Each test button has its own ID, so a single listener can tell them apart by ID.
     */
    public static int testAccountSwitchingButton = 0x7f0801ec;
    public static int testButton = 0x7f0801ed;
    public static int testLoginButton = 0x7f0801ee;
    public static int testNotificationButton = 0x7f0801ef;
    public static int testServerButton = 0x7f0801f0;
    public static int testTokenButton = 0x7f0801f1;
    public static int titleText = 0x7f080205;
    /**
     * The last entry in name order, so it has the highest value in the list.
     */
    public static int webView = 0x7f080221;
}
