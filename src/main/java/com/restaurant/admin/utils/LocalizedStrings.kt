/*
 * Holds a fixed table of admin-app and printed-receipt strings, each key mapped to an
 * English/Chinese pair, and resolves a key plus a language code to one string. In every pair, the
 * first element is English and the second is Chinese, and translate picks between them by
 * language. Many values are format patterns with %d, %s or %d%% placeholders, which translate
 * returns unformatted, so callers must run them through String.format with arguments in matching
 * order and type. The map is built once and has no mutators, so lookups share no changing state.
 */
package com.restaurant.admin.utils

/**
 * Singleton holder, so the table is created once on first access and shared by every caller.
 */
object LocalizedStrings {

    /**
     * Exposes the map as a plain static field to Java callers instead of through a getter; each
     * entry uses Kotlin's `to`, so keys map to Pair<String, String>.
     */
    @JvmField
    val translations = mapOf(
        "printer_settings_title" to ("🖨️ Printer Settings" to "🖨️ 打印机设置"),
        "auto_print" to ("Auto Print" to "自动打印"),
        "auto_print_desc" to ("Automatically print when new order arrives" to "新订单到达时自动打印"),
        "scan_printers" to ("🔍 Scan Printers" to "🔍 扫描打印机"),
        "add_manually" to ("➕ Add Manually" to "➕ 手动添加"),
        "add_selected" to ("➕ Add Selected Printer" to "➕ 添加选中的打印机"),
        "close" to ("Close" to "关闭"),
        "set_default" to ("Set Default" to "设为默认"),
        "test" to ("Test" to "测试"),
        "delete" to ("Delete" to "删除"),
        "online" to ("Online" to "在线"),
        "default_printer" to ("Default" to "默认"),
        "scan_results_title" to ("📡 Scan Results" to "📡 扫描结果"),
        "found_printers" to ("Found %d printer(s)" to "发现 %d 台打印机"),
        "no_printers" to ("No Printers" to "暂无打印机"),
        "no_printers_desc" to ("Scan or add a printer to get started" to "扫描或手动添加打印机以开始使用"),
        "saved_printers_title" to ("💾 Saved Printers" to "💾 已保存的打印机"),
        "saved_printers_count" to ("%d printer(s)" to "%d 台"),
        "scanning" to ("Scanning..." to "正在扫描..."),
        "scan_progress" to ("Searching for printers on your local network...\n\n📡 Progress: %d / %d (%d%%)\n%s" to "正在搜索本地网络中的打印机...\n\n📡 进度: %d / %d (%d%%)\n%s"),
        "enter_alias" to ("Enter Printer Name" to "输入打印机名称"),
        "alias_hint" to ("e.g., Kitchen Printer" to "例如: 厨房打印机"),
        "cancel" to ("Cancel" to "取消"),
        "save" to ("Save" to "保存"),
        "delete_printer_title" to ("Delete Printer" to "删除打印机"),
        "delete_printer_message" to ("Are you sure you want to delete this printer?\n\n%s" to "确定要删除这台打印机吗？\n\n%s"),
        "duplicate_printer_title" to ("Printer Already Exists" to "打印机已存在"),
        "duplicate_printer_message" to ("This printer is already saved:\n\n%s:%d\n\nDo you want to update it?" to "该打印机已存在：\n\n%s:%d\n\n是否要更新？"),
        "update" to ("Update" to "更新"),
        "auto_print_enabled" to ("✅ Auto-print enabled" to "✅ 自动打印已开启"),
        "auto_print_disabled" to ("❌ Auto-print disabled" to "❌ 自动打印已关闭"),
        "printer_saved_toast" to ("✅ Printer saved: %s" to "✅ 打印机已保存: %s"),
        "printer_deleted_toast" to ("🗑️ Printer deleted" to "🗑️ 打印机已删除"),
        "set_as_default" to ("✅ Set as default: %s" to "✅ 已设为默认: %s"),
        "test_print_success" to ("✅ Test print successful" to "✅ 测试打印成功"),
        "test_print_failed" to ("❌ Test print failed" to "❌ 测试打印失败"),
        "connection_failed" to ("❌ Connection failed: %s" to "❌ 连接失败: %s"),
        "select_printer_first" to ("⚠️ Please select a printer first" to "⚠️ 请先选择一台打印机"),
        "scanning_network" to ("🔍 Scanning network..." to "🔍 正在扫描网络..."),
        "scan_complete" to ("✅ Scan complete. Found %d printer(s)" to "✅ 扫描完成。发现 %d 台打印机"),
        "no_printers_found" to ("⚠️ No printers found" to "⚠️ 未发现打印机"),
        "kitchen_order" to ("Kitchen Order" to "制作单"),
        "order_receipt" to ("Order Receipt" to "订单小票"),
        "order_no" to ("Order No" to "订单号"),
        "order_batch" to ("Batch: Order #%d" to "批次: 第%d次下单"),
        "time" to ("Time" to "时间"),
        "status" to ("Status" to "状态"),
        "area" to ("Area" to "区域"),
        "table" to ("Table" to "桌号"),
        "guests" to ("Guests" to "用餐人数"),
        "staff" to ("Staff" to "服务员"),
        "dishes" to ("Dishes" to "菜品"),
        "add_on" to ("Add-On" to "配料"),
        "dish_note" to ("Dish Note" to "菜品备注"),
        "price" to ("Price" to "价格"),
        "refunded" to ("[REFUNDED]" to "[已退菜]"),
        "partial_refund" to ("[PARTIAL -%d]" to "[部分退款 -%d]"),
        "order_note" to ("Order Note" to "整单备注"),
        "delivery" to ("Delivery" to "配送"),
        "delivery_type" to ("Type" to "类型"),
        "delivery_time" to ("Time" to "送达时间"),
        "immediate" to ("Immediate" to "立即送达"),
        "scheduled" to ("Scheduled" to "预约送达"),
        "subtotal" to ("Subtotal" to "小计"),
        "batch_subtotal" to ("Batch Subtotal" to "本批次小计"),
        "all_batches_total" to ("All Batches Total" to "所有批次累计"),
        "service_fee" to ("Service Fee" to "服务费"),
        "discount" to ("Discount" to "优惠"),
        "total" to ("Total" to "合计"),
        "actual_amount" to ("Actual Amount" to "实收金额"),
        "status_pending" to ("Pending Confirm" to "待确认"),
        "status_preparing" to ("Preparing" to "制作中"),
        "status_ready" to ("Ready" to "已完成"),
        "status_completed" to ("Completed" to "已结账"),
        "status_cancelled" to ("Cancelled" to "已取消"),
        "status_refunded" to ("Refunded" to "已退款"),
        "thank_you" to ("Thank You!" to "谢谢惠顾！"),
        "enjoy_meal" to ("Enjoy your meal!" to "祝您用餐愉快！")
    )

    // Unknown keys are returned unchanged; any language other than "zh" gets English.
    @JvmStatic
    fun translate(key: String, lang: String): String {
        // A map miss yields null and the Elvis operator exits early with the key itself, so a
        // missing entry shows up as raw text such as "order_no" rather than throwing. A patterned
        // key like "scan_progress" still needs formatting afterwards: with arguments 12, 254, 4
        // and a status string, the English line reads "Progress: 12 / 254 (4%)", because %% prints
        // one literal percent sign.
        val pair = translations[key] ?: return key
        // The match is exact and case-sensitive, so "zh" selects pair.second while "ZH" or "zh-CN"
        // fall through to pair.first, the English text.
        return if (lang == "zh") pair.second else pair.first
    }
}
