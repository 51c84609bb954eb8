package com.restaurant.admin.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import com.restaurant.admin.utils.LocalizedStrings
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ESC/POS Printer Command Encoder
 */
class EscPosEncoder {
    /**
     * The buffer is never cleared, so every format call returns all bytes appended since
     * construction; one instance should produce one document.
     */
    private val buffer = mutableListOf<Byte>()
    
    /**
     * 输出文本：含中文字符时使用位图模式，否则使用 GBK 文本模式
     * @param text 要输出的文本（支持中英文）
     */
    fun printText(text: String) {
        if (text.isEmpty()) return
        
        // 检测是否包含中文字符
        val hasChinese = text.any { it >= '\u4e00' && it <= '\u9fa5' }
        if (hasChinese) {
            try {
                val bitmap = renderTextBitmap(24, text)
                appendRasterBitmap(bitmap)
                // The raster bytes are already copied into the buffer, so the bitmap can be
                // released here.
                bitmap.recycle()
            } catch (e: Exception) {
                Log.e("EscPosEncoder", "位图文本生成失败: " + e.message, e)
                // If rendering fails, a fixed placeholder is printed in place of the text rather
                // than the exception reaching the caller.
                appendText("[Chinese Text]", false)
            }
            return
        }
        
        appendText(text, useAscii = false)
    }
    
    /**
     * 生成测试页面内容
     */
    fun formatTestPage(printerIp: String): ByteArray {
        val now = Date()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val timeStr = dateFormat.format(now)
        
        initialize()
        
        // Test Content 123 (正常大小，居中)
        setAlignment(1) // Center aligned
        appendText("Test Content 123", false)
        feedLines(2)
        
        // Current Time
        setAlignment(0) // Left aligned
        appendText("Current Time:", false)
        feedLines(1)
        appendText(timeStr, false)
        feedLines(2)
        
        // Print test info
        appendText("Print Test - Format Output", false)
        feedLines(3)
        
        cutPaper()
        
        return buffer.toByteArray()
    }
    
    /**
     * 生成订单小票
     */
    fun formatOrderTicket(orderData: OrderPrintData, language: String): ByteArray {
        initialize()
        
        // Header
        setAlignment(1) // Center
        printSeparator('=')
        
        // Shop name with large font
        setFontSize(2, 2) // 2x height, 2x width
        setBold(true)
        appendText(orderData.shopName, false)
        feedLines(1)
        // Bold and size stay in effect until changed, so they are reset right after the shop name
        // or every following line would print large and bold.
        setBold(false)
        setFontSize(1, 1) // Normal size
        
        printSeparator('=')
        feedLines(1)
        
        // Order info
        setAlignment(0) // Left
        appendText("Order No: ${orderData.orderNo}", false)
        feedLines(1)
        appendText("Time: ${orderData.createdAt}", false)
        feedLines(1)
        appendText("Status: ${orderData.stateName}", false)
        feedLines(1)
        
        printSeparator('-')
        feedLines(1)
        
        // Table info
        setBold(true)
        appendText("[Table Info]", false)
        feedLines(1)
        setBold(false)
        appendText("Table: ${orderData.areaName}-${orderData.tableName}", false)
        feedLines(1)
        appendText("Guests: ${orderData.dinersNum}", false)
        feedLines(1)
        
        // Order remark
        if (!orderData.orderRemark.isNullOrEmpty()) {
            feedLines(1)
            setBold(true)
            appendText("[Order Notes]", false)
            feedLines(1)
            setBold(false)
            appendText(orderData.orderRemark, false)
            feedLines(1)
        }
        
        feedLines(1)
        printSeparator('-')
        
        // Dishes section
        setBold(true)
        appendText("[Dishes]", false)
        feedLines(2)
        setBold(false)
        
        orderData.dishes.forEachIndexed { index, dish ->
            // 菜品名称行
            appendText("${index + 1}. ${dish.dishName}", false)
            feedLines(1)
            
            // 价格行（单独一行）
            val itemTotal = dish.quantity * dish.price
            
            // itemTotal is computed for every dish but only printed for dishes that are not
            // refunded.
            if (dish.isRefunded) {
                // 已退款菜品
                appendText("   $${String.format("%.2f", dish.price)} x ${dish.quantity} (Refunded)", false)
                feedLines(1)
            } else {
                // 正常菜品 - 显示单价、数量和小计
                appendText("   $${String.format("%.2f", dish.price)} x ${dish.quantity} = $${String.format("%.2f", itemTotal)}", false)
                feedLines(1)
            }
            
            // 加购选项
            if (!dish.addOns.isNullOrEmpty()) {
                appendText("   + ", false)
                // Routed through printText so that Chinese add-ons are rendered as a bitmap
                // instead of GBK text.
                printText(dish.addOns)  // 使用智能打印
                feedLines(1)
            }
            
            // 菜品备注
            if (!dish.remark.isNullOrEmpty()) {
                appendText("   Note: ", false)
                printText(dish.remark)  // 使用智能打印
                feedLines(1)
            }
            
            feedLines(1)
        }
        
        printSeparator('-')
        
        // Amount details
        setBold(true)
        appendText("[Amount Details]", false)
        feedLines(2)
        setBold(false)
        
        // String.format without a locale uses the device default, so the decimal mark follows
        // device settings.
        appendText("Subtotal:      $${String.format("%.2f", orderData.subtotal)}", false)
        feedLines(1)
        
        // Zero or negative fees and discounts are left off the ticket.
        if (orderData.serviceFee > 0) {
            appendText("Service Fee:   $${String.format("%.2f", orderData.serviceFee)}", false)
            feedLines(1)
        }
        
        if (orderData.discount > 0) {
            appendText("Discount:     -$${String.format("%.2f", orderData.discount)}", false)
            feedLines(1)
        }
        
        printSeparator('━') // Heavy separator for emphasis
        
        // Total amount
        setBold(true)
        appendText("Total Amount:  $${String.format("%.2f", orderData.actualAmount)}", false)
        feedLines(1)
        setBold(false)
        
        printSeparator('━')
        
        // Footer
        feedLines(2)
        setAlignment(1) // Center
        appendText("Thank You!", false)
        feedLines(1)
        printSeparator('=')
        
        // Extra blank lines before the cut advance the printed content past the cutter.
        feedLines(3) // Extra feeds before cut
        
        cutPaper()
        
        return buffer.toByteArray()
    }
    
    /**
     * ESC/POS Commands
     */
    private fun initialize() {
        // ESC @ resets alignment, bold and size left over from any earlier job, so it must come
        // before every other command.
        append(0x1B) // ESC
        append(0x40) // @ command (initialize printer)
        append(0x1B) // ESC
        append(0x74) // t command (set code page)
        append(0x0F) // 代码页 15
    }
    
    private fun setAlignment(align: Int) {
        append(0x1B) // ESC
        append(0x61) // a command
        append(align) // 0=left, 1=center, 2=right
    }
    
    private fun setBold(enabled: Boolean) {
        append(0x1B) // ESC
        append(0x45) // E command
        append(if (enabled) 0x01 else 0x00)
    }
    
    private fun setFontSize(width: Int, height: Int) {
        // 使用 GS ! n 命令控制字体大小
        // width/height: 1=正常, 2=双倍
        append(0x1D) // GS
        append(0x21) // ! command
        // High nibble is width minus one, low nibble is height minus one: (2, 2) gives 0x11, (1,
        // 2) gives 0x01 and (1, 1) gives 0x00.
        val sizeValue = ((width - 1) shl 4) or (height - 1)
        append(sizeValue)
    }
    
    private fun feedLines(count: Int) {
        // A count of zero or less appends nothing.
        repeat(count) {
            append(0x0A) // Line feed
        }
    }
    
    /**
     * 按指定字符集输出文本字节
     */
    private fun appendText(text: String, useAscii: Boolean) {
        val charset = if (useAscii) asciiCharset else gbkCharset
        // Characters the chosen charset cannot map are replaced with that charset's replacement
        // bytes rather than throwing.
        text.toByteArray(charset).forEach { buffer.add(it) }
    }
    
    /**
     * 将位图逐行编码为 ESC * 位图数据
     */
    private fun appendRasterBitmap(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        // Rounds up to whole bytes: a width of 384 gives 48 bytes per row, 385 gives 49, and the
        // unused trailing bits stay 0 (white).
        val widthBytes = (width + 7) / 8
        
        // 一行一行地打印
        for (y in 0 until height) {
            // 1. 生成光栅头部: GS v 0, a raster image of rows of bytes as built below
            append(0x1D) // GS
            append(0x76) // v
            append(0x30) // 0
            // Each row is sent as its own one-row image, which also feeds the paper by that row,
            // so a bitmap of height 44 produces 44 separate command-plus-data blocks.
            append(0x00) // Normal size
            
            // Width in bytes, then height in rows, LSB first
            append(widthBytes and 0xFF)
            append((widthBytes shr 8) and 0xFF)
            append(1)
            append(0)
            
            // 2. 收集这一行的所有字节数据
            for (xByte in 0 until widthBytes) {
                var byteValue = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    // Bit index: 0 is MSB (leftmost), 7 is LSB (rightmost)
                    if (x < width) {
                        val pixel = bitmap.getPixel(x, y)
                        // 黑色像素为 1
                        if (pixel == Color.BLACK) {
                            // Leftmost pixel of each group of eight goes to the most significant
                            // bit, so pixels at bit 0 and bit 7 set give 0x81.
                            byteValue = byteValue or (1 shl (7 - bit)) 
                        }
                    }
                }
                append(byteValue)
            }
        }
    }
    
    private fun cutPaper() {
        append(0x1D) // GS
        append(0x56) // V command
        // Third byte 0x00 selects a full cut; 0x01 would select a partial cut.
        append(0x00) // Full cut (0x01 for partial)
    }
    
    private fun printSeparator(char: Char) {
        // Always 32 copies of the character followed by a line feed, whatever the font size in
        // effect.
        appendText(char.toString().repeat(32), false)
        feedLines(1)
    }
    
    private fun append(byte: Int) {
        buffer.add(byte.toByte())
    }
    
    companion object {
        // 英文文本使用的 ASCII 字符集
        private val asciiCharset = Charset.forName("US-ASCII")
        // 中文文本使用的 GBK 字符集
        private val gbkCharset = Charset.forName("GBK")
        
        fun formatKitchenOrder(
            data: KitchenOrderData,
            language: String
        ): ByteArray {
            val encoder = EscPosEncoder()
            
            // Initialize
            encoder.initialize()
            
            // Header
            encoder.printSeparator('=')
            encoder.setAlignment(1) // Center
            
            // Shop name (large, centered)
            encoder.setFontSize(2, 2)
            encoder.appendText(data.shopName, false)
            encoder.feedLines(1)
            encoder.setFontSize(1, 1)
            
            // Kitchen Order title
            val kitchenOrderLabel = LocalizedStrings.translate("kitchen_order", language)
            encoder.appendText(kitchenOrderLabel, false)
            encoder.feedLines(1)
            
            encoder.printSeparator('=')
            encoder.feedLines(1)
            
            // Order info (left aligned)
            encoder.setAlignment(0) // Left
            
            // Order number
            val orderNoLabel = LocalizedStrings.translate("order_no", language)
            encoder.appendText("$orderNoLabel: ${data.orderNo}", false)
            encoder.feedLines(1)
            
            // Order batch
            encoder.setBold(true)
            val batchLabel = LocalizedStrings.translate("order_batch", language)
                .format(data.orderBatch)
            encoder.appendText(batchLabel, false)
            encoder.setBold(false)
            encoder.feedLines(1)
            
            // Time
            val timeLabel = LocalizedStrings.translate("time", language)
            val timeStr = formatTimestamp(data.createdAt)
            encoder.appendText("$timeLabel: $timeStr", false)
            encoder.feedLines(1)
            
            encoder.printSeparator('-')
            encoder.feedLines(1)
            
            // Table information
            val areaLabel = LocalizedStrings.translate("area", language)
            encoder.appendText("$areaLabel: ${data.areaName}", false)
            encoder.feedLines(1)
            
            val tableLabel = LocalizedStrings.translate("table", language)
            encoder.appendText("$tableLabel: ${data.tableName}", false)
            encoder.feedLines(1)
            
            val guestsLabel = LocalizedStrings.translate("guests", language)
            encoder.appendText("$guestsLabel: ${data.dinersNum}", false)
            encoder.feedLines(1)

            // The staff line is omitted entirely when the name is empty.
            if (data.staffName.isNotEmpty()) {
                val staffLabel = LocalizedStrings.translate("staff", language)
                encoder.appendText("$staffLabel: ${data.staffName}", false)
                encoder.feedLines(1)
            }

            encoder.printSeparator('-')
            encoder.feedLines(1)
            
            // Dishes section
            val dishesLabel = LocalizedStrings.translate("dishes", language)
            encoder.appendText("$dishesLabel:", false)
            encoder.feedLines(1)
            
            encoder.printSeparator('-')
            encoder.feedLines(1)
            
            // List dishes
            data.dishes.forEachIndexed { index, dish ->
                // 根据退款状态显示不同标记
                when (dish.refundStatus) {
                    // Status 2 marks the whole dish as refunded; status 1 shows a count only when
                    // refundQuantity is above zero; any other value prints no marker.
                    2 -> {
                        // 全部退款
                        encoder.setBold(true)
                        val refundedLabel = LocalizedStrings.translate("refunded", language)
                        encoder.appendText("$refundedLabel ", false)
                        encoder.setBold(false)
                    }
                    1 -> {
                        // 部分退款 - 显示退款数量
                        if (dish.refundQuantity > 0) {
                            encoder.setBold(true)
                            val partialRefundLabel = LocalizedStrings.translate("partial_refund", language)
                            val partialRefundText = partialRefundLabel.format(dish.refundQuantity)
                            encoder.appendText("$partialRefundText ", false)
                            encoder.setBold(false)
                        }
                    }
                }
                
                // Dish name with quantity
                val priceLabel = LocalizedStrings.translate("price", language)
                val dishLine = "${index + 1}. ${dish.dishName}        x${dish.quantity}"
                encoder.appendText(dishLine, false)
                encoder.feedLines(1)

                // Price on next line
                encoder.appendText("   $priceLabel: ${String.format("%.2f", dish.price)}", false)
                encoder.feedLines(1)
                
                // Add-ons if present
                if (!dish.addOns.isNullOrEmpty() && dish.addOns != "null") {
                    val addOnLabel = LocalizedStrings.translate("add_on", language)
                    encoder.printText("   $addOnLabel: ${dish.addOns}")  // 使用智能打印
                    encoder.feedLines(1)
                }
                
                // Remark if present
                if (!dish.remark.isNullOrEmpty() && dish.remark != "null") {
                    val dishNoteLabel = LocalizedStrings.translate("dish_note", language)
                    encoder.printText("   $dishNoteLabel: ${dish.remark}")  // 使用智能打印
                    encoder.feedLines(1)
                }
            }
            
            encoder.printSeparator('-')
            encoder.feedLines(1)
            
            // Order remark if present
            if (data.orderRemark.isNotEmpty()) {
                val orderNoteLabel = LocalizedStrings.translate("order_note", language)
                encoder.appendText("$orderNoteLabel:", false)
                encoder.feedLines(1)
                encoder.printText(data.orderRemark)  // 使用智能打印
                encoder.feedLines(1)
                encoder.printSeparator('-')
                encoder.feedLines(1)
            }
            
            // Delivery information if enabled
            if (data.deliveryTimeEnabled) {
                val deliveryLabel = LocalizedStrings.translate("delivery", language)
                encoder.appendText("$deliveryLabel:", false)
                encoder.feedLines(1)
                
                val deliveryTypeLabel = LocalizedStrings.translate("delivery_type", language)
                // Any type other than "immediate" is labelled as scheduled, but the delivery time
                // line appears only for exactly "scheduled" with a positive timestamp.
                val deliveryTypeValue = if (data.deliveryType == "immediate") {
                    LocalizedStrings.translate("immediate", language)
                } else {
                    LocalizedStrings.translate("scheduled", language)
                }
                encoder.appendText("  $deliveryTypeLabel: $deliveryTypeValue", false)
                encoder.feedLines(1)
                
                if (data.deliveryType == "scheduled" && data.scheduledDeliveryTime > 0) {
                    val deliveryTimeLabel = LocalizedStrings.translate("delivery_time", language)
                    val deliveryTimeStr = formatTimestamp(data.scheduledDeliveryTime)
                    encoder.appendText("  $deliveryTimeLabel: $deliveryTimeStr", false)
                    encoder.feedLines(1)
                }
                
                if (data.deliveryNotes.isNotEmpty()) {
                    encoder.appendText("  Notes: ", false)
                    encoder.printText(data.deliveryNotes)  // 使用智能打印
                    encoder.feedLines(1)
                }
                
                encoder.printSeparator('-')
                encoder.feedLines(1)
            }
            
            // Subtotal section
            val batchSubtotalLabel = LocalizedStrings.translate("batch_subtotal", language)
            // The batch line's label again, for the subtotal line.
            encoder.appendText("$batchSubtotalLabel ($batchLabel): ${String.format("%.2f", data.subtotal)}", false)
            encoder.feedLines(1)
            
            // 显示所有批次总计
            val allBatchesTotalLabel = LocalizedStrings.translate("all_batches_total", language)
            encoder.appendText("$allBatchesTotalLabel: ${String.format("%.2f", data.totalPrice)}", false)
            encoder.feedLines(1)
            
            // 显示服务费 (如果启用且有金额)
            if (data.serviceFeeEnabled && data.serviceFee > 0.0) {
                val serviceFeeLabel = LocalizedStrings.translate("service_fee", language)
                encoder.appendText("$serviceFeeLabel: ${String.format("%.2f", data.serviceFee)}", false)
                encoder.feedLines(1)
            }
            
            encoder.printSeparator('=')
            encoder.feedLines(1)
            encoder.feedLines(1)
            encoder.feedLines(1)
            encoder.feedLines(1)
            encoder.feedLines(1)
            
            // Cut paper
            encoder.cutPaper()
            
            // The encoder is private to this call, so the result never carries bytes from another
            // document.
            return encoder.buffer.toByteArray()
        }
    
        fun formatBill(
            encoder: EscPosEncoder,
            data: CustomerBillData
        ): ByteArray {
            // A fresh encoder is created here, so the returned bytes come only from this bill.
            val e = EscPosEncoder()
            e.initialize()
            
            // Header
            e.printSeparator('=')
            e.setAlignment(1) // Center
            e.setFontSize(2, 2)
            e.appendText(data.shopName, false)
            e.feedLines(1)
            e.setFontSize(1, 1)
            e.appendText("BILL", false)
            e.feedLines(1)
            e.printSeparator('=')
            e.feedLines(1)
            
            // Order info
            e.setAlignment(0) // Left
            e.appendText("Order No: ${data.orderNo}", false)
            e.feedLines(1)
            // The bill is stamped with the time it is printed, not the order's creation time.
            val dateTimeStr = formatTimestamp(System.currentTimeMillis())
            e.appendText("Date: $dateTimeStr", false)
            e.feedLines(1)
            e.appendText("Cashier: ${data.staffName}", false)
            e.feedLines(1)
            
            e.printSeparator('-')
            e.feedLines(1)
            
            // Table info
            e.appendText("Area: ${data.areaName}", false)
            e.feedLines(1)
            e.appendText("Table: ${data.tableName}", false)
            e.feedLines(1)
            
            e.printSeparator('-')
            e.feedLines(1)
            
            // Dishes grouped by batch
            data.dishGroups.forEach { group ->
                // Batch header
                e.setBold(true)
                // Only hour and minute are shown for each batch header.
                val timeStr = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
                    .format(java.util.Date(group.batchTime))
                e.appendText("[Order #${group.batch} - $timeStr]", false)
                e.setBold(false)
                e.feedLines(1)
                
                // Dishes in this batch
                group.dishes.forEachIndexed { index, dish ->
                    val dishLine = StringBuilder()
                    dishLine.append("${index + 1}. ")
                    
                    // Mark refunded dishes
                    if (dish.refundStatus == 2) {
                        dishLine.append("[REFUNDED] ")
                    } else if (dish.refundStatus == 1 && dish.refundQuantity > 0) {
                        dishLine.append("[PARTIAL -${dish.refundQuantity}] ")
                    }
                    
                    // Dish info - 格式：菜品名称      X 数量
                    dishLine.append("${dish.dishName}        x${dish.quantity}")
                    
                    e.appendText(dishLine.toString(), false)
                    e.feedLines(1)
                    
                    // Price details on next line
                    e.appendText("   ${String.format("%.2f", dish.price)} x ${dish.quantity} = ${String.format("%.2f", dish.price * dish.quantity)}", false)
                    e.feedLines(1)
                    
                    // Add-ons if present
                    if (!dish.addOns.isNullOrEmpty() && dish.addOns != "null") {
                        // Labels here are always looked up in English, regardless of any language
                        // setting.
                        val addOnLabel = LocalizedStrings.translate("add_on", "en") + ": "
                        e.printText("   $addOnLabel${dish.addOns}")  // 使用智能打印
                        e.feedLines(1)
                    }
                    
                    // Remark if present
                    if (!dish.remark.isNullOrEmpty() && dish.remark != "null") {
                        val dishNoteLabel = LocalizedStrings.translate("dish_note", "en") + ": "
                        e.printText("   $dishNoteLabel${dish.remark}")  // 使用智能打印
                        e.feedLines(1)
                    }
                }
                
                e.feedLines(1)
            }
            
            e.printSeparator('-')
            
            // Amount details
            e.appendText("Subtotal:           ${String.format("%.2f", data.subtotal)}", false)
            e.feedLines(1)
            
            // Zero or negative refund amounts produce no refund line.
            if (data.refundAmount > 0) {
                e.appendText("Refund:            -${String.format("%.2f", data.refundAmount)}", false)
                e.feedLines(1)
            }
            
            // Printed even when the fee is zero, unlike the order ticket, which skips a zero
            // service fee.
            e.appendText("Service Fee (${data.serviceFeeRate}%):  ${String.format("%.2f", data.serviceFee)}", false)
            e.feedLines(1)
            
            if (data.discount > 0) {
                e.appendText("Discount:          -${String.format("%.2f", data.discount)}", false)
                e.feedLines(1)
            }
            
            e.printSeparator('-')
            e.feedLines(1)
            
            // Total
            e.setBold(true)
            // Double height only; the width stays normal so the amount keeps its column.
            e.setFontSize(1, 2) // Double height
            e.appendText("TOTAL:              ${String.format("%.2f", data.actualAmount)}", false)
            e.setFontSize(1, 1)
            e.setBold(false)
            e.feedLines(1)
            
            e.printSeparator('=')
            e.feedLines(1)
            
            // Tax info
            e.appendText("Tax Details:", false)
            e.feedLines(1)
            e.appendText("  VAT (${data.vatRate}%):        ${String.format("%.2f", data.vatAmount)}", false)
            e.feedLines(1)
            e.appendText("  CTL (${data.ctlRate}%):         ${String.format("%.2f", data.ctlAmount)}", false)
            e.feedLines(1)
            // The VAT and CTL amounts are printed for information only; they are not added to the
            // total above.
            e.appendText("  (Included in total)", false)
            e.feedLines(1)
            
            e.printSeparator('=')
            e.feedLines(1)
            
            // Footer
            e.setAlignment(1) // Center
            e.appendText("Thank you!", false)
            e.feedLines(1)
            e.printSeparator('=')
            
            // Extra feeds before cut
            e.feedLines(1)
            e.feedLines(1)
            e.feedLines(1)
            e.feedLines(1)
            e.feedLines(1)
            e.feedLines(1)
            
            e.cutPaper()
            
            return e.buffer.toByteArray()
        }
        
                    /**
                     * 格式化时间戳
                     */
                    fun formatTimestamp(timestamp: Long): String {
                        // Locale.US keeps the digits ASCII; the time zone is the device default.
                        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timestamp))
                    }
                    
                    /**
                     * 渲染文本为位图 (用于打印中文)
                     */
                    private fun renderTextBitmap(
                        textSizePx: Int,
                        text: String
                    ): Bitmap {
                        // Padding is applied on the left and both above and below the text.
                        val padding = 10
                        val paperWidth = 384 // 图像宽度
                        // With the 24 px size used by printText, the height is 24 + 2 × 10 = 44
                        // rows and the baseline sits at y = 34; text wider than 384 minus the
                        // padding is clipped, since the width is fixed.
                        val height = textSizePx + padding * 2
                        
                        // 1. 创建 Bitmap - 使用 paperWidth 作为宽度
                        val bitmap = Bitmap.createBitmap(paperWidth, height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        
                        // 2. 白色背景
                        canvas.drawColor(Color.WHITE)
                        
                        // 3. 画笔设置
                        val paint = Paint().apply {
                            color = Color.BLACK
                            this.textSize = textSizePx.toFloat()
                            typeface = Typeface.DEFAULT
                            // Anti-aliasing produces grey edge pixels, which the threshold pass
                            // below turns into black or white.
                            isAntiAlias = true
                        }
                        
                        // 4. 绘制文字
                        // 这里的 y 坐标是基线 (Baseline)，所以要减去 padding
                        canvas.drawText(text, padding.toFloat(), (height - padding).toFloat(), paint)
                        
                        // 5. 将文字图像二值化为黑白，以便 ESC/POS 位图输出
                        val monoBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                        for (y in 0 until bitmap.height) {
                            for (x in 0 until bitmap.width) {
                                val pixel = bitmap.getPixel(x, y)
                                // 计算灰度 (R + G + B) / 3
                                val gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
                                // 阈值 128：如果足够深就是黑色，否则是白色。
                                monoBitmap.setPixel(x, y, if (gray < 128) Color.BLACK else Color.WHITE)
                            }
                        }
                        
                        // The ARGB source bitmap is dropped here and only the thresholded copy is
                        // returned.
                        return monoBitmap
                    }
    }
}
