/*
 * Runs a foreground service that prints one order ticket for each start intent carrying numeric
 * orderId and tableId extras. Each valid start launches a coroutine that walks executePrint's
 * steps: printed-order check, login token, auto-print setting, printer endpoint, order fetch with
 * retries, printer connect with retries, parsing, ESC/POS encoding and printing. Progress appears
 * only by replacing notification 2001. A failed fetch, connect or print adds the order id to a
 * pending set in SharedPreferences. runningJobs and latestStartId change only on the main thread,
 * and the service stops itself when the last running job ends.
 */
package com.restaurant.admin.printer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import com.restaurant.admin.BuildConfig
import com.restaurant.admin.MainActivity
import com.restaurant.admin.NotificationHelper

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 后台订单打印服务
 * 
 * 特点:
 * - 作为前台Service运行
 * - WakeLock保持CPU唤醒
 * - 不切换UI,仅通过通知显示进度
 * - 异常重试机制
 */
class OrderPrintService : Service() {
    
    /**
     * The SupervisorJob keeps one failing print coroutine from cancelling the others. onDestroy
     * cancels the scope, which aborts any jobs still in flight.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Created in onCreate, then acquired by each job with a 30-second timeout. It is released in
     * executePrint's finally block, and again in onDestroy if it is still held.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * These timeouts bound each single attempt in fetchOrderDetailWithRetry, and the two-second
     * retry waits come on top of them.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    
    /** Print jobs not yet finished and the latest start's id, both used on the main thread only. */
    private var runningJobs = 0
    private var latestStartId = 0
    /**
     * Job completions are posted here so that runningJobs is decremented on the same main thread
     * that increments it in onStartCommand.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    override fun onCreate() {
        super.onCreate()
        
        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is configured through NotificationHelper before it is registered. Below
            // API 26 no channel is made, and buildNotification uses the plain builder.
            val channel = NotificationHelper.createOrderPrintChannel()
            NotificationHelper.setAutoPrintDescription(channel)
            NotificationHelper.hideBadge(channel)
            NotificationHelper.disableLights(channel)
            NotificationHelper.disableVibration(channel)

            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
        
        // 获取WakeLock,保持CPU唤醒(静默打印时屏幕不需要保持亮屏)
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running while the screen stays off. It is only created
        // here, not acquired.
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "NomOrder::PrintWakeLock"
        )
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // The isHeld guard is needed because releasing a wake lock that is not held throws.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        // Cancelling stops running jobs at their next suspension point, and their finally blocks
        // still run.
        coroutineScope.cancel()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 立即显示前台通知(Android 8.0+要求)
        startForeground(2001, buildNotification("准备打印订单..."))
        // This is recorded for every start, including rejected ones. stopSelf(id) does nothing
        // when id is not the newest start, so a job finishing while another start is queued does
        // not stop the service.
        latestStartId = startId
        
        val orderId = intent?.getStringExtra("orderId")
        val tableId = intent?.getStringExtra("tableId")
        
        // A missing or empty id launches no job. The service stops here only if nothing else is
        // running; otherwise the running job's finally block stops it later.
        if (orderId.isNullOrEmpty() || tableId.isNullOrEmpty()) {
            // Example: start 3 arrives without ids while the job from start 2 is running.
            // runningJobs is 1, so nothing stops here. When job 2 ends, the count reaches 0 and
            // stopSelf(3) stops the service.
            if (runningJobs == 0) stopSelf(startId)
            // With START_NOT_STICKY the system does not recreate the service with a null intent
            // after killing it.
            return START_NOT_STICKY
        }
        
        // 启动协程执行打印任务
        runningJobs++
        coroutineScope.launch {
            try {
                // toLong throws on non-numeric ids. The catch below logs it and the finally block
                // still stops the service once no other job is running. Naming the latest start
                // keeps the service for a start that is on its way.
                executePrint(orderId.toLong(), tableId.toLong())
            } catch (e: Exception) {
                // executePrint catches its own exceptions, so this catch mainly sees the
                // NumberFormatException that String.toLong throws for a non-numeric id.
                Log.e("OrderPrintService", "❌ 打印执行异常", e)
            } finally {
                // This stops with the latest start id, not this job's, so it only takes effect
                // when no newer start has arrived.
                mainHandler.post { if (--runningJobs == 0) stopSelf(latestStartId) }
            }
        }
        
        return START_NOT_STICKY
    }
    
    /**
     * 执行打印任务
     */
    private suspend fun executePrint(orderId: Long, tableId: Long) = withContext(Dispatchers.IO) {
        // Steps run in order and return at the first failed check. Each exit updates the
        // notification and then waits one or two seconds so the message stays visible before the
        // service can stop. The printed check comes before the wake lock is acquired, so the
        // already-printed path never holds it.
        try {
            postNotification("正在打印订单...")

            // 0. 检查是否已经打印过(防止重复打印)
            if (PrintedOrderStore.isOrderPrinted(this@OrderPrintService, orderId)) {
                postNotification("订单已打印")
                delay(1000)
                return@withContext
            }
            
            // 1. 获取WakeLock
            wakeLock?.acquire(30000) // 30秒超时
            
            // 2. 检查登录token
            val token = getLoginToken()
            // The wake lock is held from here on. The finally block releases it on this exit and
            // on every later one.
            if (token.isNullOrEmpty()) {
                postNotification("未登录,打印失败")
                delay(2000)
                return@withContext
            }
            
            // 3. 检查打印配置
            val configStore = PrinterConfigStore(this@OrderPrintService)
            // The setting is read again for each job, so turning auto-print off affects the next
            // start without restarting the service.
            if (!configStore.isAutoPrintEnabled()) {
                postNotification("自动打印已禁用")
                delay(1000)
                return@withContext
            }
            
            // A null endpoint means no printer is configured. Unlike fetch, connect and print
            // failures, this case does not cache the order.
            val endpoint = configStore.loadPrinterEndpoint()
            if (endpoint == null) {
                postNotification("未配置打印机")
                delay(2000)
                return@withContext
            }
            
            // 4. 获取订单详情(带重试)
            postNotification("获取订单详情...")
            // This is the order's data object, or null after up to three failed attempts.
            val orderData = fetchOrderDetailWithRetry(tableId, token)
            if (orderData == null) {
                Log.e("OrderPrintService", "❌ 获取订单详情失败,缓存待打印")
                // Cached ids are only written in this service; nothing here reads them back.
                cachePendingOrder(orderId)
                postNotification("获取订单失败,已缓存")
                delay(2000)
                return@withContext
            }
            
            // 5. 连接打印机(带重试)
            postNotification("连接打印机...")
            val printerClient = PrinterManager()
            var connected = false
            // Three connect attempts, with two-second waits between them but not after the last.
            // The worst case adds four seconds of waiting on top of the connect calls themselves.
            for (i in 1..3) {
                connected = printerClient.connect(endpoint)
                if (connected) {
                    break
                }
                if (i < 3) delay(2000L)
            }
            
            if (!connected) {
                Log.e("OrderPrintService", "❌ 打印机连接失败 (已重试3次)")
                cachePendingOrder(orderId)
                postNotification("打印机连接失败")
                delay(2000)
                return@withContext
            }
            
            // 6. 解析订单数据
            postNotification("解析订单数据...")
            // A parse failure is not cached. The printer is already connected, so it is
            // disconnected before returning.
            val printOrderData = parseOrderData(orderData)
            if (printOrderData == null) {
                Log.e("OrderPrintService", "❌ 订单数据解析失败")
                printerClient.disconnect()
                postNotification("订单数据解析失败")
                delay(2000)
                return@withContext
            }
            
            // 7. 格式化打印数据
            postNotification("生成打印数据...")
            // The language code defaults to "en" both when the key is missing and when getString
            // returns null.
            val locale = getSharedPreferences("language_prefs", Context.MODE_PRIVATE)
                .getString("current_language", "en") ?: "en"
            val encoder = EscPosEncoder()
            val printData = encoder.formatOrderTicket(printOrderData, locale)
            
            // 8. 打印数据
            postNotification("正在打印...")
            // disconnect follows print whatever the result. If print throws, disconnect is skipped
            // and the catch below handles the exception.
            val success = printerClient.print(printData)
            printerClient.disconnect()
            
            // 9. 处理结果
            if (success) {
                // The order is marked printed only after print reports success, so a failed
                // print is not blocked by the duplicate check on a later run.
                PrintedOrderStore.markOrderPrinted(this@OrderPrintService, orderId)
                postNotification("打印成功")
                delay(1000)
            } else {
                Log.e("OrderPrintService", "❌ 订单打印失败: orderId=$orderId, tableId=$tableId")
                cachePendingOrder(orderId)
                postNotification("打印失败,已缓存")
                delay(2000)
            }
            
        } catch (e: Exception) {
            // Any exception after the connect step skips disconnect, and the order is not added to
            // the pending set.
            Log.e("OrderPrintService", "❌ 打印异常: orderId=$orderId, tableId=$tableId", e)
            postNotification("打印异常: ${e.message}")
            delay(2000)
        } finally {
            // 10. 释放WakeLock
            if (wakeLock?.isHeld == true) {
                // The lock may not be held if the job returned before acquiring it or the
                // 30-second timeout already released it.
                wakeLock?.release()
            }
        }
    }
    
    /**
     * 获取订单详情(带重试)
     */
    private suspend fun fetchOrderDetailWithRetry(
        tableId: Long,
        token: String
    ): JSONObject? = withContext(Dispatchers.IO) {
        val maxRetries = 3
        for (retry in 1..maxRetries) {
            try {
                // The form body is rebuilt on each attempt. For example, tableId 12 becomes
                // "tableId=12".
                val requestBody = "tableId=$tableId".toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url(BuildConfig.API_BASE_URL + "api/phone/order_dishes_detail")
                    .addHeader("WAKANDA_TOKEN", token)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .post(requestBody)
                    .build()
                
                // execute blocks the calling IO thread until a response arrives or a timeout
                // throws IOException.
                val response = httpClient.newCall(request).execute()
                
                // A non-2xx response is closed explicitly here. On the success path, reading the
                // body with string() consumes and closes it.
                if (!response.isSuccessful) {
                    response.close()
                    if (retry < maxRetries) {
                        delay(2000)
                        continue
                    }
                    return@withContext null
                }
                
                val responseBody = response.body?.string()
                if (responseBody.isNullOrEmpty()) {
                    if (retry < maxRetries) {
                        delay(2000)
                        continue
                    }
                    return@withContext null
                }
                
                val json = JSONObject(responseBody)
                // A missing code gives -1, which is handled like any nonzero code: retry, then
                // null.
                val code = json.optInt("code", -1)
                
                if (code == 0) {
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        return@withContext data
                    } else {
                        if (retry < maxRetries) {
                            delay(2000)
                            continue
                        }
                        return@withContext null
                    }
                } else {
                    if (retry < maxRetries) {
                        delay(2000)
                        continue
                    }
                    return@withContext null
                }
                
            } catch (e: IOException) {
                // IOException covers timeouts and connection errors. These are retried without
                // logging, and after the third failure the loop ends at the final return.
                if (retry < maxRetries) delay(2000)
            } catch (e: Exception) {
                // Other exceptions, such as a JSONException from a body that is not JSON, are
                // logged and retried the same way.
                Log.e("OrderPrintService", "❌ 获取订单详情异常 (第${retry}次尝试)", e)
                if (retry < maxRetries) delay(2000)
            }
        }
        
        // Reached only when the last attempt threw; every other final-attempt path returns null
        // itself.
        return@withContext null
    }
    
    /**
     * 获取登录token
     */
    private fun getLoginToken(): String? {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Returns null when no token is stored, and executePrint treats null and empty the same
        // way.
        return prefs.getString("login_token", null)
    }
    
    /**
     * 解析订单数据
     */
    private fun parseOrderData(orderJson: JSONObject): OrderPrintData? {
        return try {
            // opt calls return defaults for missing keys instead of throwing. The try mainly
            // guards getJSONObject on a dish entry that is not an object.
            val orderId = orderJson.optLong("id", 0L)
            val orderNo = orderJson.optString("orderNo", "ORD-$orderId")
            val shopName = orderJson.optString("shopName", "Nom Restaurant")
            val tableName = orderJson.optString("tableName", "")
            val areaName = orderJson.optString("areaName", "")
            val dinersNum = orderJson.optInt("dinersNum", 0)
            
            val totalPrice = orderJson.optDouble("totalPrice", 0.0)
            val discountAmount = orderJson.optDouble("discountAmount", 0.0)
            // Falls back to the subtotal minus the discount. For example, totalPrice 50.0 and
            // discountAmount 5.0 give 45.0.
            val totalAmount = orderJson.optDouble("actualAmount", totalPrice - discountAmount)
            // The service fee passed to the ticket is always 0.0.
            val tipAmount = 0.0

            // has() separates an absent remark, which becomes null, from a present one, which is
            // read as a string.
            val orderRemark = if (orderJson.has("orderRemark")) {
                orderJson.optString("orderRemark", "")
            } else {
                null
            }
            
            // 解析菜品列表
            val items = mutableListOf<DishItem>()
            val dishesArray = orderJson.optJSONArray("dishes")
            if (dishesArray != null) {
                for (i in 0 until dishesArray.length()) {
                    val dishObj = dishesArray.getJSONObject(i)
                    // Fallback names use the zero-based index, so the third unnamed dish prints as
                    // "Dish 2".
                    val dishName = dishObj.optString("name", "Dish $i")
                    val dishPrice = dishObj.optDouble("price", 0.0)
                    val dishNum = dishObj.optInt("num", 1)
                    val dishAddOns = dishObj.optString("addOns", "")
                    val dishRemark = if (dishObj.has("remark")) {
                        dishObj.optString("remark", "")
                    } else {
                        null
                    }
                    // Only refundStatus 2 marks a dish as refunded; every other value, including a
                    // missing key, does not.
                    val isRefunded = dishObj.optInt("refundStatus", 0) == 2
                    items.add(DishItem(dishName, dishPrice, dishNum, dishAddOns, dishRemark, isRefunded))
                }
            }
            
            // The ticket time is the device clock at parse time, not a time taken from the order
            // data.
            val createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val orderState = orderJson.optInt("state", 0)
            // Codes outside 0 to 3, -1 and -2 print as "Unknown".
            val orderStateName = when (orderState) {
                0 -> "Pending Confirm"
                1 -> "Preparing"
                2 -> "Ready"
                3 -> "Completed"
                -1 -> "Cancelled"
                -2 -> "Refunded"
                else -> "Unknown"
            }
            // Missing keys also yield "" from optString, so both absent and empty names fall back
            // to "Main" and "Table".
            val finalAreaName = if (areaName.isNotEmpty()) areaName else "Main"
            val finalTableName = if (tableName.isNotEmpty()) tableName else "Table"
            
            OrderPrintData(
                orderNo = orderNo,
                createdAt = createdAt,
                state = orderState,
                stateName = orderStateName,
                shopName = shopName,
                areaName = finalAreaName,
                tableName = finalTableName,
                dinersNum = dinersNum,
                orderRemark = orderRemark,
                dishes = items,
                subtotal = totalPrice,
                serviceFee = tipAmount,
                discount = discountAmount,
                actualAmount = totalAmount
            )
        } catch (e: Exception) {
            Log.e("OrderPrintService", "解析订单数据失败", e)
            null
        }
    }
    
    /**
     * 缓存待打印订单
     */
    private fun cachePendingOrder(orderId: Long) {
        try {
            val pendingPrefs = getSharedPreferences("pending_prints", Context.MODE_PRIVATE)
            // The set returned by getStringSet must not be modified in place, so a copy is edited
            // and written back. Adding an id that is already there leaves the set unchanged.
            val pendingSet = pendingPrefs.getStringSet("pending_order_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
            pendingSet.add(orderId.toString())
            // apply writes to disk asynchronously, so this call returns before the write
            // completes.
            pendingPrefs.edit().putStringSet("pending_order_ids", pendingSet).apply()
        } catch (e: Exception) {
            Log.e("OrderPrintService", "❌ 缓存待打印订单失败: orderId=$orderId", e)
        }
    }
    
    /**
     * 发送通知更新
     */
    private fun postNotification(message: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notification = buildNotification(message)
        // Using the same id as startForeground makes each message replace the foreground
        // notification instead of adding a new one.
        notificationManager.notify(2001, notification)
    }
    
    /**
     * 构建前台通知
     */
    private fun buildNotification(message: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 and an identical intent on every call mean each notification opens
        // MainActivity through an equivalent PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // From API 26 the helper's builder ties the notification to the print channel; older
        // versions use the deprecated channel-less constructor.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createOrderPrintNotificationBuilder(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        
        return builder
            .setContentTitle("🖨️ 自动打印服务")
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_menu_send)
            .setContentIntent(pendingIntent)
            .setOngoing(false) // 可清除
            .build()
    }
    
    /**
     * Binding is not supported, so the service is only driven through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
