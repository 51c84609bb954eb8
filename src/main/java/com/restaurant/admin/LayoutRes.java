/*
 * Holds integer layout resource IDs for four activity screens and two printer list item rows.
 */
package com.restaurant.admin;

public abstract class LayoutRes {
    public static int activity_debug = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
    public static int activity_onboarding = 0x7f0b001e;
    public static int activity_printer_settings = 0x7f0b001f;
    public static int item_saved_printer = 0x7f0b0032;
    public static int item_scanned_printer_simple = 0x7f0b0033;
}
