package com.restaurant.admin.printer

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import com.restaurant.admin.OnboardingActivityNew
import com.restaurant.admin.utils.DeviceSimulator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.FutureTask

import debug.DebugFlags

/**
 * Bridge exposed to the admin page's JavaScript. Every print job has its own printerConnection,
 * and each job connects, sends and disconnects on its own.
 */
class PrinterJavaScriptInterface(private val context: Context) {

    private val TAG = "PrinterJSBridge"
    private val printerRepository = PrinterConfigStore(context)
    
    private val mainHandler = Handler(Looper.getMainLooper())
    
    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Returns a JSON string for the page. "defaultPrinter" is omitted when none is set, and
     * "printers" is an empty array when nothing is saved.
     */
    @JavascriptInterface
    fun getPrinterConfig(): String {
        val printers = printerRepository.getSavedPrinters()
        val config = org.json.JSONObject()
        
        config.put("hasPrinter", printers.isNotEmpty())
        config.put("autoPrintEnabled", printerRepository.isAutoPrintEnabled())
        
        val defaultPrinter = printerRepository.getDefaultPrinter()
        if (defaultPrinter != null) {
            val defaultPrinterObj = org.json.JSONObject()
            defaultPrinterObj.put("ipAddress", defaultPrinter.ipAddress)
            defaultPrinterObj.put("port", defaultPrinter.port)
            config.put("defaultPrinter", defaultPrinterObj)
        }
        
        val printersArray = org.json.JSONArray()
        printers.forEach { printer ->
            val printerObj = org.json.JSONObject()
            printerObj.put("id", printer.id)
            printerObj.put("ipAddress", printer.ipAddress)
            printerObj.put("port", printer.port)
            printerObj.put("alias", printer.alias)
            printerObj.put("isDefault", printer.isDefault)
            printersArray.put(printerObj)
        }
        config.put("printers", printersArray)
        
        return config.toString()
    }

    @JavascriptInterface
    fun openSettings() {
        val intent = Intent(context, com.restaurant.admin.printer.PrinterSettingsActivity::class.java)
        // Required because the context may not be an Activity. Starting an activity from a
        // non-Activity context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun isOrderPrinted(orderId: String): Boolean {
        // A non-numeric id reports "not printed" instead of throwing across the bridge.
        val orderIdLong = orderId.toLongOrNull() ?: return false
        return PrintedOrderStore.isOrderPrinted(context, orderIdLong)
    }

    @JavascriptInterface
    fun onNewOrder(orderListJson: String) {
        if (!printerRepository.isAutoPrintEnabled()) {
            return
        }

        val printer = printerRepository.getDefaultPrinter()
        if (printer == null) {
            return
        }
        // Printing runs in a new coroutine, so the bridge call returns to the page at once. Parse,
        // connect and print failures are only logged and are never reported back to JavaScript.
        CoroutineScope(Dispatchers.IO).launch {
                val printerConnection = PrinterManager()
                try {
                    val orders = parseOrderList(orderListJson)
                    if (orders == null || orders.isEmpty()) {
                        Log.e(TAG, "订单列表解析失败或为空")
                        return@launch
                    }

                    // One connection serves the whole batch. If it cannot be opened, no order in
                    // the batch is printed.
                    if (!printerConnection.connect(printer)) {
                        Log.e(TAG, "打印机连接失败: ${printer.ipAddress}")
                        return@launch
                    }

                    var successCount = 0
                    // Each order has its own try/catch, so one failing ticket does not stop the
                    // remaining orders.
                    orders.forEach { order ->
                        try {
                            // The language is read per order, so a change made while a batch is
                            // printing applies to the later tickets. A missing value defaults to
                            // "en".
                            val sharedPref = context.getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
                            val currentLanguageCode = sharedPref.getString("current_language", "en") ?: "en"
                            val success = printerConnection.print(
                                EscPosEncoder().formatOrderTicket(order, currentLanguageCode)
                            )
                            if (success) {
                                successCount++
                            } else {
                                Log.e(TAG, "❌ 订单打印失败: ${order.orderNo}")
                            }
                            
                            // Waits 500 ms after each attempted ticket. A batch of 4 orders
                            // therefore holds the connection for at least 2 s.
                            Thread.sleep(500)
                        } catch (e: Exception) {
                            Log.e(TAG, "打印订单异常: ${order.orderNo}", e)
                        }
                    }

                    // Reached once every order has been attempted, whatever each result was.
                    printerConnection.disconnect()

                } catch (e: Exception) {
                    Log.e(TAG, "打印异常", e)
                }
            }
    }

    /**
     * Expects {"orderList":[...]}. Returns null when the JSON is malformed or the array is missing
     * or empty. Entries that fail to parse are dropped, so the list can come back empty; the
     * caller treats that the same as null.
     */
    private fun parseOrderList(jsonString: String): List<OrderPrintData>? {
        return try {
            val jsonObject = JSONObject(jsonString)
            
            val orders = mutableListOf<OrderPrintData>()
            
            val orderListArray = jsonObject.optJSONArray("orderList")
            if (orderListArray == null || orderListArray.length() == 0) {
                return null
            }
            
            for (i in 0 until orderListArray.length()) {
                // getJSONObject throws when an element is not an object, and the catch below turns
                // the whole list into null.
                val orderJsonObject = orderListArray.getJSONObject(i)
                val orderData = parseOrderPrintData(orderJsonObject)
                if (orderData != null) {
                    orders.add(orderData)
                }
            }
            
            orders
            
        } catch (e: Exception) {
            Log.e(TAG, "解析OrderListVo JSON失败", e)
            null
        }
    }

    private fun parseOrderPrintData(jsonObject: JSONObject): OrderPrintData? {
        return try {
            val id = jsonObject.optLong("id", 0)
            // Fallback order number: id 42 gives "ORD-42", while a missing or non-positive id
            // gives "N/A".
            val orderNo = jsonObject.optString("orderNo", if (id > 0) "ORD-$id" else "N/A")
            val state = jsonObject.optInt("state", 0)
            val stateName = when (state) {
                0 -> "Pending Confirm"
                1 -> "Preparing"
                2 -> "Ready"
                3 -> "Completed"
                -1 -> "Cancelled"
                -2 -> "Refunded"
                else -> "Unknown"
            }
            val dinersNum = jsonObject.optInt("dinersNum", 0)
            
            val shopName = jsonObject.optString("shopName", "Sample Diner")
            val tableName = jsonObject.optString("tableName", "")
            val areaName = jsonObject.optString("areaName", "")
            
            val createdAt = try {
                // The ticket time is the moment of printing, not a value from the order JSON.
                // Locale.US keeps the digits ASCII for the printer.
                java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date(System.currentTimeMillis()))
            } catch (e: Exception) {
                "N/A"
            }
            
            val dishes = parseDishes(jsonObject)
            
            // Service fee is not read from the JSON; it is derived as actualAmount minus
            // (totalPrice minus discountAmount). Example: totalPrice 100, discountAmount 10,
            // actualAmount 99 gives base 90 and fee 9. When actualAmount is absent it defaults to
            // the base, so the fee is 0.
            val subtotal = jsonObject.optDouble("totalPrice", 0.0)
            val discount = jsonObject.optDouble("discountAmount", 0.0)
            val baseAmount = subtotal - discount
            val actualPayment = jsonObject.optDouble("actualAmount", baseAmount)
            
            val serviceFeeAmount = actualPayment - baseAmount
            
            // A negative derived fee is printed as 0.0. Empty areaName and tableName fall back to
            // "Main" and "Table". orderRemark is null only when the key is absent; a present but
            // empty remark stays "".
            val orderData = OrderPrintData(
                orderNo = orderNo,
                createdAt = createdAt,
                state = state,
                stateName = stateName,
                shopName = shopName,
                areaName = if (areaName.isNotEmpty()) areaName else "Main",
                tableName = if (tableName.isNotEmpty()) tableName else "Table",
                dinersNum = dinersNum,
                orderRemark = if (jsonObject.has("orderRemark")) jsonObject.optString("orderRemark", "") else null,
                dishes = dishes,
                subtotal = subtotal,
                serviceFee = if (serviceFeeAmount > 0) serviceFeeAmount else 0.0,
                discount = discount,
                actualAmount = actualPayment
            )
            
            orderData
            
        } catch (e: Exception) {
            Log.e(TAG, "解析单个订单失败", e)
            null
        }
    }
    
    /**
     * "dishes" wins over "orderList". Otherwise the dishes of every nested orderList entry are
     * flattened into one list, in order. With neither key the list is empty. The catch sits
     * outside the loop, so a bad element stops parsing and the dishes read before it are still
     * returned.
     */
    private fun parseDishes(jsonObject: JSONObject): List<DishItem> {
        val dishes = mutableListOf<DishItem>()
        
        try {
            val dishArray = when {
                jsonObject.has("dishes") -> jsonObject.getJSONArray("dishes")
                jsonObject.has("orderList") -> {
                    val orderList = jsonObject.getJSONArray("orderList")
                    val allDishes = JSONArray()
                    for (i in 0 until orderList.length()) {
                        val order = orderList.getJSONObject(i)
                        if (order.has("dishes")) {
                            val orderDishes = order.getJSONArray("dishes")
                            for (j in 0 until orderDishes.length()) {
                                allDishes.put(orderDishes.getJSONObject(j))
                            }
                        }
                    }
                    allDishes
                }
                else -> {
                    JSONArray()
                }
            }
            
            for (i in 0 until dishArray.length()) {
                val dishObj = dishArray.getJSONObject(i)
                
                val dishName = dishObj.optString("name", "Dish $i")
                
                // Price may arrive as a JSON string or a number. optString turns a number into its
                // text, so "12.50" and 12.5 both give 12.5. Non-numeric text such as "abc" falls
                // through to optDouble, which yields 0.0.
                val dishPrice = run {
                    val priceStr = dishObj.optString("price", "0")
                    try {
                        priceStr.toDouble()
                    } catch (e: Exception) {
                        dishObj.optDouble("price", 0.0)
                    }
                }
                
                val dishQuantity = dishObj.optInt("num", 1)
                
                val addOns = buildAddOns(dishObj)
                
                val dishRemark = if (dishObj.has("remark")) dishObj.optString("remark", "") else null
                
                val refundStatus = dishObj.optInt("refundStatus", 0)
                // Only refundStatus 2 marks a dish as refunded; every other value, including a
                // missing one (0), prints as normal.
                val isRefunded = refundStatus == 2
                dishes.add(DishItem(
                    dishName = dishName,
                    dishPrice = dishPrice,
                    dishQuantity = dishQuantity,
                    addOns = addOns,
                    dishRemark = dishRemark,
                    refunded = isRefunded
                ))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "解析菜品列表失败", e)
        }
        
        return dishes
    }
    
    /**
     * Both fields are JSON encoded as strings, not nested JSON. customAddOns is an array of groups
     * {id, options:[{id, name, priceValue}]}. customAddOnSelections maps a group id to an array of
     * selected option ids. The result looks like "Cheese +$1.50, No onion". It is null when either
     * field is empty, nothing is selected, or any parse fails.
     */
    private fun buildAddOns(dishObj: JSONObject): String? {
        return try {
            val customAddOnsStr = dishObj.optString("customAddOns", "")
            val customAddOnSelectionsStr = dishObj.optString("customAddOnSelections", "")
            
            if (customAddOnsStr.isEmpty() || customAddOnSelectionsStr.isEmpty()) {
                return null
            }
            
            val customAddOns = JSONArray(customAddOnsStr)
            val selectionsObj = JSONObject(customAddOnSelectionsStr)
            
            val selectedNames = mutableListOf<String>()
            
            for (i in 0 until customAddOns.length()) {
                val group = customAddOns.getJSONObject(i)
                val groupId = group.optString("id", "")
                val options = group.optJSONArray("options") ?: continue
                
                val selectedIds = if (selectionsObj.has(groupId)) {
                    // If a selection value is not an array this throws, and the whole add-on text
                    // becomes null rather than a partial list.
                    val selectedArray = selectionsObj.getJSONArray(groupId)
                    (0 until selectedArray.length()).map { selectedArray.getString(it) }
                } else {
                    emptyList()
                }
                
                for (j in 0 until options.length()) {
                    val option = options.getJSONObject(j)
                    val optionId = option.optString("id", "")
                    
                    if (selectedIds.contains(optionId)) {
                        val optionName = option.optString("name", "")
                        val priceValue = option.optDouble("priceValue", 0.0)
                        
                        if (optionName.isNotEmpty()) {
                            val displayName = if (priceValue > 0) {
                                "$optionName +$${String.format("%.2f", priceValue)}"
                            } else {
                                optionName
                            }
                            selectedNames.add(displayName)
                        }
                    }
                }
            }
            
            if (selectedNames.isNotEmpty()) selectedNames.joinToString(", ") else null
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Used for bill and kitchen tickets. A missing totalPrice is num times price, so num 3 at
     * price 2.5 gives 7.5. Unlike parseDishes, addOns and remark default to "" rather than null. A
     * null array gives an empty list.
     */
    private fun parseDishList(dishArray: JSONArray?): List<DishItem> {
        val dishes = mutableListOf<DishItem>()
        if (dishArray == null) return dishes
        
        try {
            // The catch is outside the loop, so a non-object element ends parsing and keeps the
            // dishes already added.
            for (i in 0 until dishArray.length()) {
                val dishObj = dishArray.getJSONObject(i)
                dishes.add(
                    DishItem(
                        dishId = dishObj.optLong("id", 0L),
                        dishName = dishObj.optString("name", "Dish ${i}"),
                        price = dishObj.optDouble("price", 0.0),
                        quantity = dishObj.optInt("num", 1),
                        totalPrice = dishObj.optDouble("totalPrice", dishObj.optInt("num", 1) * dishObj.optDouble("price", 0.0)),
                        addOns = dishObj.optString("addOns", ""),
                        remark = dishObj.optString("remark", ""),
                        refundStatus = dishObj.optInt("refundStatus", 0),
                        refundQuantity = dishObj.optInt("refundQuantity", 0),
                        refunded = dishObj.optInt("refundStatus", 0) == 2
                    )
                )
                
                val totalPrice = dishObj.optDouble("totalPrice", dishObj.optInt("num", 1) * dishObj.optDouble("price", 0.0))
                String.format("%.2f", totalPrice)
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析菜品数组失败", e)
        }
        
        return dishes
    }
    
    /**
     * The same mapping as the inline one in parseOrderPrintData. Any code outside -2..3 prints as
     * "Unknown".
     */
    private fun stateLabel(state: Int): String {
        return when (state) {
            0 -> "Pending Confirm"
            1 -> "Preparing"
            2 -> "Ready"
            3 -> "Completed"
            -1 -> "Cancelled"
            -2 -> "Refunded"
            else -> "Unknown"
        }
    }

    /**
     * Unlike onNewOrder and printKitchenOrder, this ignores the auto-print setting and needs only
     * a default printer.
     */
    @JavascriptInterface
    fun printCustomerBill(jsonData: String) {
        
        val printer = printerRepository.getDefaultPrinter()
        if (printer == null) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
                val printerConnection = PrinterManager()
                try {
                    val billData = parseCustomerBill(jsonData) ?: run {
                        Log.e(TAG, "结账单数据解析失败")
                        return@launch
                    }
                    
                    String.format("%.2f", billData.actualAmount)
                    String.format("%.2f", billData.vatAmount)
                    String.format("%.2f", billData.ctlAmount)
                    
                    if (!printerConnection.connect(printer)) {
                        Log.e(TAG, "打印机连接失败: ${printer.ipAddress}")
                        return@launch
                    }
                    
                    val ticket = EscPosEncoder.formatBill(EscPosEncoder(), billData)
                    val success = printerConnection.print(ticket)
                    
                    printerConnection.disconnect()
                    
                    if (!success) {
                        Log.e(TAG, "❌ 结账单打印失败")
                    }
                    
                } catch (e: Exception) {
                    Log.e(TAG, "结账单打印异常", e)
                }
            }
    }
    
    /**
     * Amounts are taken as sent and are not recomputed from the rates. Missing rates default to 10
     * (service), 16 (VAT) and 2 (CTL), and missing amounts default to 0.0. createdAt is epoch
     * milliseconds and defaults to now. stateName is derived from state only when the JSON omits
     * it.
     */
    private fun parseCustomerBill(jsonString: String): CustomerBillData? {
        return try {
            val jsonObject = org.json.JSONObject(jsonString)
            
            val dishGroups = parseDishGroups(jsonObject.optJSONArray("dishGroups"))
            
            CustomerBillData(
                printType = jsonObject.optString("printType", "CUSTOMER_BILL"),
                shopName = jsonObject.optString("shopName", "Restaurant"),
                orderNo = jsonObject.optString("orderNo", ""),
                createdAt = jsonObject.optLong("createdAt", System.currentTimeMillis()),
                state = jsonObject.optInt("state", 0),
                stateName = jsonObject.optString("stateName", stateLabel(jsonObject.optInt("state", 0))),
                tableName = jsonObject.optString("tableName", ""),
                areaName = jsonObject.optString("areaName", ""),
                staffName = jsonObject.optString("staffName", ""),
                dishGroups = dishGroups,
                subtotal = jsonObject.optDouble("subtotal", 0.0),
                refundAmount = jsonObject.optDouble("refundAmount", 0.0),
                serviceFee = jsonObject.optDouble("serviceFee", 0.0),
                serviceFeeRate = jsonObject.optInt("serviceFeeRate", 10),
                discount = jsonObject.optDouble("discount", 0.0),
                actualAmount = jsonObject.optDouble("actualAmount", 0.0),
                vatRate = jsonObject.optInt("vatRate", 16),
                ctlRate = jsonObject.optInt("ctlRate", 2),
                vatAmount = jsonObject.optDouble("vatAmount", 0.0),
                ctlAmount = jsonObject.optDouble("ctlAmount", 0.0)
            )
        } catch (e: Exception) {
            Log.e(TAG, "解析结账单JSON失败", e)
            null
        }
    }
    
    /**
     * A missing batch number falls back to the 1-based position, so the third group without
     * "batch" becomes batch 3. A null array gives no groups.
     */
    private fun parseDishGroups(dishGroupsArray: org.json.JSONArray?): List<com.restaurant.admin.printer.DishGroup> {
        val dishGroups = mutableListOf<com.restaurant.admin.printer.DishGroup>()
        if (dishGroupsArray == null) return dishGroups
        
        try {
            for (i in 0 until dishGroupsArray.length()) {
                val groupObj = dishGroupsArray.getJSONObject(i)
                val dishes = parseDishList(groupObj.optJSONArray("dishes"))
                dishGroups.add(
                    com.restaurant.admin.printer.DishGroup(
                        batch = groupObj.optInt("batch", i + 1),
                        batchTime = groupObj.optLong("batchTime", 0L),
                        dishes = dishes
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析菜品分组失败", e)
        }
        
        return dishGroups
    }

    /**
     * Prints only when auto-print is on and a default printer is saved; otherwise it returns
     * without a message.
     */
    @JavascriptInterface
    fun printKitchenOrder(jsonData: String) {
        if (!printerRepository.isAutoPrintEnabled()) {
            return
        }

        val printer = printerRepository.getDefaultPrinter()
        if (printer == null) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
                val printerConnection = PrinterManager()
                try {
                    val orderData = parseKitchenOrder(jsonData) ?: run {
                        Log.e(TAG, "制作单数据解析失败")
                        return@launch
                    }
                    
                    if (!printerConnection.connect(printer)) {
                        Log.e(TAG, "打印机连接失败: ${printer.ipAddress}")
                        return@launch
                    }
                    
                    val sharedPref = context.getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
                    val currentLanguageCode = sharedPref.getString("current_language", "en") ?: "en"
                    
                    val ticket = EscPosEncoder.formatKitchenOrder(orderData, currentLanguageCode)
                    
                    val success = printerConnection.print(ticket)
                    
                    printerConnection.disconnect()
                    
                    if (!success) {
                        Log.e(TAG, "❌ 制作单打印失败")
                    }
                    
                } catch (e: Exception) {
                    Log.e(TAG, "制作单打印异常", e)
                }
            }
    }

    /**
     * orderBatch defaults to 1. The delivery fields default to disabled, "" and 0, and the dish
     * list comes from the top-level "dishes" only.
     */
    private fun parseKitchenOrder(jsonString: String): KitchenOrderData? {
        return try {
            val jsonObject = org.json.JSONObject(jsonString)
            
            val dishes = parseDishList(jsonObject.optJSONArray("dishes"))
            
            KitchenOrderData(
                printType = jsonObject.optString("printType", "KITCHEN_ORDER"),
                shopName = jsonObject.optString("shopName", "Restaurant"),
                orderNo = jsonObject.optString("orderNo", ""),
                orderBatch = jsonObject.optInt("orderBatch", 1),
                createdAt = jsonObject.optLong("createdAt", System.currentTimeMillis()),
                state = jsonObject.optInt("state", 0),
                stateName = jsonObject.optString("stateName", stateLabel(jsonObject.optInt("state", 0))),
                tableName = jsonObject.optString("tableName", ""),
                areaName = jsonObject.optString("areaName", ""),
                tableId = jsonObject.optLong("tableId", 0L),
                dinersNum = jsonObject.optInt("dinersNum", 0),
                staffName = jsonObject.optString("staffName", ""),
                dishes = dishes,
                subtotal = jsonObject.optDouble("subtotal", 0.0),
                totalPrice = jsonObject.optDouble("totalPrice", 0.0),
                serviceFee = jsonObject.optDouble("serviceFee", 0.0),
                serviceFeeEnabled = jsonObject.optBoolean("serviceFeeEnabled", false),
                actualAmount = jsonObject.optDouble("actualAmount", 0.0),
                deliveryTimeEnabled = jsonObject.optBoolean("deliveryTimeEnabled", false),
                deliveryType = jsonObject.optString("deliveryType", ""),
                scheduledDeliveryTime = jsonObject.optLong("scheduledDeliveryTime", 0L),
                deliveryNotes = jsonObject.optString("deliveryNotes", ""),
                orderRemark = jsonObject.optString("orderRemark", "")
            )
        } catch (e: Exception) {
            Log.e(TAG, "解析制作单JSON失败", e)
            null
        }
    }

    /**
     * The return value means only that a default printer exists and a job was started. It is true
     * before any connection is tried, and the print outcome never reaches the caller.
     */
    @JavascriptInterface
    fun testPrint(): Boolean {
        val printer = printerRepository.getDefaultPrinter() ?: return false
        CoroutineScope(Dispatchers.IO).launch {
            val printerConnection = PrinterManager()
            try {
                val connected = printerConnection.connect(printer)
                
                if (!connected) {
                    Log.e(TAG, "测试打印连接失败")
                    return@launch
                }
                
                val testPage = EscPosEncoder().formatTestPage(printer.ipAddress)
                printerConnection.print(testPage)
                printerConnection.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "测试打印异常", e)
            }
        }
        return true
    }

    /**
     * Debug-only. It needs an Activity context and returns silently otherwise.
     */
    @JavascriptInterface
    fun clearWebViewCache() {
        if (!DebugFlags.isEnabled(context)) {
            Toast.makeText(context, "清除缓存仅在调试模式可用", Toast.LENGTH_SHORT).show()
            return
        }
        
        val activity = context as? android.app.Activity ?: return
        
        runOnMainThread {
            try {
                // The view is looked up by the resource name "webView" at runtime. If no such id
                // exists, getIdentifier returns 0, the lookup yields null, and the else branch
                // reports it.
                val webView = activity.findViewById<WebView>(
                    activity.resources.getIdentifier("webView", "id", activity.packageName)
                )
                
                if (webView != null) {
                    // Passing true also removes the disk cache files, not just the in-memory
                    // cache.
                    webView.clearCache(true)
                    webView.clearHistory()
                    Toast.makeText(activity, "✅ 缓存已清除，页面即将刷新", Toast.LENGTH_SHORT).show()
                    
                    // The reload happens 500 ms after the toast is shown.
                    webView.postDelayed({
                        webView.reload()
                    }, 500)
                } else {
                    Log.e(TAG, "❌ 未找到WebView实例")
                    Toast.makeText(activity, "未找到WebView实例", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ 清除缓存失败", e)
                Toast.makeText(activity, "❌ 清除缓存失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    @JavascriptInterface
    fun getDebugInfo(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val sharedPref = context.getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
            val currentLanguageCode = sharedPref.getString("current_language", "en") ?: "en"
            
            val debugInfo = org.json.JSONObject().apply {
                put("appVersion", packageInfo.versionName)
                // longVersionCode exists only from API 28 (P). Older devices report the int
                // versionCode.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                }
                put("appVersionCode", versionCode)
                put("deviceBrand", Build.BRAND)
                put("deviceModel", Build.MODEL)
                put("androidVersion", Build.VERSION.RELEASE)
                put("sdkInt", Build.VERSION.SDK_INT)
                put("androidLanguage", currentLanguageCode)
                
                // Reflects the values written by enableDeviceSimulator and disableDeviceSimulator.
                // Both must be set for the test-mode text to appear.
                val simulatorStatus = if (DeviceSimulator.enabled && DeviceSimulator.vendor != null) {
                    val vendor = DeviceSimulator.vendor!!
                    "🧪 测试模式: 模拟${vendor.displayName}设备"
                } else {
                    "✅ 正常模式: 真实设备检测"
                }
                put("deviceSimulator", simulatorStatus)
                
                val printerRepo = PrinterConfigStore(context)
                put("savedPrintersCount", printerRepo.getSavedPrinters().size)
                put("autoPrintEnabled", printerRepo.isAutoPrintEnabled())
                
                // User agent and cache mode are added only when the context is an Activity and the
                // "webView" view is found; otherwise those keys are absent.
                if (context is android.app.Activity) {
                    val webView = context.findViewById<WebView>(
                        context.resources.getIdentifier("webView", "id", context.packageName)
                    )
                    if (webView != null) {
                        // The page calls this on the bridge's thread; WebView methods must run on
                        // the UI thread.
                        val settings = FutureTask { webView.settings }.also { runOnMainThread(it::run) }.get()
                        put("webViewUserAgent", settings.userAgentString)
                        put("webViewCacheMode", when(settings.cacheMode) {
                            WebSettings.LOAD_DEFAULT -> "LOAD_DEFAULT"
                            WebSettings.LOAD_CACHE_ELSE_NETWORK -> "LOAD_CACHE_ELSE_NETWORK"
                            WebSettings.LOAD_NO_CACHE -> "LOAD_NO_CACHE"
                            WebSettings.LOAD_CACHE_ONLY -> "LOAD_CACHE_ONLY"
                            else -> "UNKNOWN"
                        })
                    }
                }
            }
            
            debugInfo.toString()
        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取调试信息失败", e)
            JSONObject().put("error", e.message).toString()
        }
    }
    
    /**
     * Debug-only. Matching ignores case and surrounding spaces. "tecno", " Infinix", "ITEL" and
     * "TRANSSION" all map to TECNO. Any other code must equal a DeviceVendor constant name after
     * uppercasing, and an unknown code changes nothing.
     */
    @JavascriptInterface
    fun enableDeviceSimulator(vendorCode: String) {
        if (!DebugFlags.isEnabled(context)) {
            Toast.makeText(context, "仅调试模式可用", Toast.LENGTH_SHORT).show()
            return
        }
        
        val vendor = when (vendorCode.trim().uppercase()) {
            "TECNO", "INFINIX", "ITEL", "TRANSSION" -> com.restaurant.admin.utils.DeviceVendor.TECNO
            else -> {
                val upperCode = vendorCode.trim().uppercase()
                com.restaurant.admin.utils.DeviceVendor.values().find { 
                    it.name == upperCode
                }
            }
        }
        
        if (vendor == null) {
            Toast.makeText(context, "无法识别的设备品牌: $vendorCode", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Both fields are set together, and disableDeviceSimulator clears both together.
        DeviceSimulator.enabled = true
        DeviceSimulator.vendor = vendor
        Toast.makeText(context, "已模拟${vendor.displayName}设备", Toast.LENGTH_SHORT).show()
    }
    
    @JavascriptInterface
    fun disableDeviceSimulator() {
        if (!DebugFlags.isEnabled(context)) {
            Toast.makeText(context, "仅调试模式可用", Toast.LENGTH_SHORT).show()
            return
        }
        
        DeviceSimulator.enabled = false
        DeviceSimulator.vendor = null
        Toast.makeText(context, "已恢复真实设备模式", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Debug-only. It needs an Activity context and starts onboarding with from_device_simulator
     * set to true.
     */
    @JavascriptInterface
    fun testOnboardingFlow() {
        if (!DebugFlags.isEnabled(context)) {
            Toast.makeText(context, "仅调试模式可用", Toast.LENGTH_SHORT).show()
            return
        }
        
        val activity = context as? android.app.Activity ?: return
        
        runOnMainThread {
            try {
                val intent = Intent(activity, OnboardingActivityNew::class.java).apply {
                    putExtra("from_device_simulator", true)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "❌ 启动OnboardingActivityNew失败", e)
                Toast.makeText(activity, "无法启动权限引导: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    @JavascriptInterface
    fun isDebugModeEnabled(): Boolean {
        return DebugFlags.isEnabled(context)
    }

}
