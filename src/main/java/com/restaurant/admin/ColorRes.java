/*
 * Holds integer color resource IDs for a web-style palette, grouped by role, plus black, white and
 * a few purple and teal shades.
 */
package com.restaurant.admin;

/**
 * Each field is a non-final static int, so any code can overwrite it, and later reads see the new
 * value rather than the initial one.
 */
public abstract class ColorRes {
    // web色彩系统资源统一管理

    // ===== 主要品牌色 (Primary Colors) =====
    public static int web_primary = 0x7f050301;
    /**
     * Dark variant that goes with web_primary.
     */
    public static int web_primary_dark = 0x7f050302;
    public static int web_accent = 0x7f0502f8;

    // ===== 中性色系 (Neutral Colors) =====
    public static int web_bg_primary = 0x7f0502f9;
    public static int web_bg_secondary = 0x7f0502fa;
    public static int web_bg_tertiary = 0x7f0502fb;
    public static int web_border_light = 0x7f0502fc;
    public static int web_border_medium = 0x7f0502fd;

    // ===== 功能色 (Functional Colors) =====
    public static int web_success = 0x7f050306;
    public static int web_warning = 0x7f05030a;
    public static int web_info = 0x7f050300;
    public static int web_danger = 0x7f0502fe;

    // ===== 交互状态色 (Interactive States) =====
    public static int web_hover = 0x7f0502ff;
    public static int web_selected = 0x7f050303;
    /**
     * Border color that goes with web_selected, kept as a separate resource so fill and outline
     * can differ.
     */
    public static int web_selected_border = 0x7f050304;

    // ===== 文字色彩系统 (Text Colors) =====
    public static int web_text_primary = 0x7f050307;
    public static int web_text_secondary = 0x7f050308;
    public static int web_text_tertiary = 0x7f050309;

    // ===== 阴影色彩 (Shadow Colors) =====
    public static int web_shadow = 0x7f050305;

    // ===== 基础色彩 (Basic Colors) =====
    public static int black = 0x7f050021;
    public static int white = 0x7f05030b;

    /**
     * These purple and teal shades sit outside the grouped palette above.
     */
    public static int purple_200 = 0x7f0502e5;
    public static int purple_500 = 0x7f0502e6;
    public static int purple_700 = 0x7f0502e7;
    public static int teal_200 = 0x7f0502f4;
    public static int teal_700 = 0x7f0502f5;
}
