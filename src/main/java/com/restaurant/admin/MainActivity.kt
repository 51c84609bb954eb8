/*
 * Hosts the restaurant console in a WebView and picks a startup path from the flags stored in
 * app_prefs: a first launch goes to onboarding, a logged-out user gets the login page behind a
 * progress overlay, and a logged-in user goes through setupWebView. setupWebView first shows a
 * local placeholder page. A background coroutine then sets up notification channels, fetches the
 * FCM token and asks for notification permission, while the main thread wires the printer bridge,
 * the WebView clients and the buttons, then loads the console and starts the foreground service.
 * The WebViewClient cancels every dashboard navigation and reloads the dashboard itself, no more
 * than once every two seconds; on the login client, reaching a dashboard page records the login
 * and reruns setupWebView. sendTokenToServer reads the login token from the page's localStorage
 * and passes it with the FCM token to BackgroundTokenTask on a plain thread.
 */
package com.restaurant.admin

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import com.restaurant.admin.printer.PrinterJavaScriptInterface
import com.restaurant.admin.utils.DebugLogger
import com.restaurant.admin.version.VersionChecker
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import permissions.PermissionState

/**
 * Most views are lateinit and are assigned only on the login or logged-in path. On the
 * first-launch path onCreate returns before any of them is set, which is why later readers check
 * isInitialized.
 */
class MainActivity : AppCompatActivity() {
    
    /**
     * Assigned with findViewById on both startup paths; setupWebView assigns it twice, and both
     * calls resolve the same view.
     */
    lateinit var webView: WebView
    /**
     * Assigned only in setupWebView, so it stays unset while the login page is showing.
     */
    lateinit var versionChecker: VersionChecker
    /**
     * The three buttons are assigned only in setupButtons. onResume and updateButtonVisibility
     * check isInitialized before they touch them.
     */
    lateinit var debugButton: android.widget.Button
    lateinit var printerButton: android.widget.Button
    lateinit var simulatorButton: android.widget.Button  // 仅调试模式显示
    /**
     * Main-looper handler shared by the login flow and handleLoginSuccess to post the delayed
     * hiding of the loading overlay.
     */
    val handler = Handler(Looper.getMainLooper())
    
    // 加载弹窗相关视图（首次启动和登录时显示）
    lateinit var loadingContainer: View
    /**
     * The three overlay views are assigned together in initLoadingViews, which checks only
     * loadingContainer to decide whether the others are set.
     */
    lateinit var loadingProgress: ProgressBar
    lateinit var loadingText: TextView
    
    // 防抖：上次强制刷新 dashboard 的时间
    private var lastReloadTime = 0L

    // 隐藏手势：上次点击右上角的时间和连续点击次数
    var lastCornerTapTime = 0L
    /**
     * Both corner-tap fields are public and mutable, so code outside this class can update them.
     */
    var cornerTapCount = 0
    
    /**
     * Splash installation must come before super.onCreate. After that, two flags from app_prefs
     * choose the branch. With has_launched false, onboarding opens and this activity finishes.
     * With has_launched true and is_logged_in false, the login page loads and the method returns
     * early. With both true, setupWebView runs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(Build.VERSION_CODES.R)
    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash Screen API 集成
        // 必须在 super.onCreate() 之前调用
        installSplashScreen()
        
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        
        // Debug logging is gated on the persisted debug-mode flag, both here and throughout the
        // class.
        if (DebugActivity.isDebugMode(this)) {
            DebugLogger.getInstance().debugDevice("MainActivity启动")
        }
        
        // 检查是否首次启动
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // This method never writes has_launched, so every launch keeps routing to onboarding until
        // the flag is set somewhere else.
        val hasLaunched = prefs.getBoolean("has_launched", false)
        
        if (!hasLaunched) {
            // 首次启动，跳转到引导页（此处不设置 has_launched）
            val intent = Intent(this, OnboardingActivityNew::class.java)
            startActivity(intent)
            // finish plus return leaves every lateinit view unassigned on this path.
            finish()
            return
        }
        
        // 检查是否已登录
        val isLoggedIn = prefs.getBoolean("is_logged_in", false)
        
        // 如果未登录，加载登录页面
        if (!isLoggedIn) {
            // 初始化加载弹窗视图
            initLoadingViews()
            
            // Login branch: it repeats the WebView setup from setupWebView but installs clients
            // with isLoginPage = true, so reaching the dashboard counts as a successful login.
            webView = findViewById(R.id.webView)
            
            // 注册打印JavaScript接口
            val printerInterface = PrinterJavaScriptInterface(this)
            // The page reaches the printer bridge under the name AndroidPrinter. It is registered
            // before the first load because WebView exposes a new interface only to pages loaded
            // after it is added.
            webView.addJavascriptInterface(printerInterface, "AndroidPrinter")
            
            // 设置WebView
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                loadsImagesAutomatically = true
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                // LOAD_NO_CACHE makes every load go to the network and ignore cached copies, so
                // the console always comes from the server.
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
            
            // 设置按钮
            setupButtons()
            
            // 显示加载弹窗
            loadingContainer.visibility = View.VISIBLE
            // Resets the overlay to 0% before the load starts; after that, the chrome client's
            // progress callback updates it.
            loadingProgress.progress = 0
            loadingText.text = "Loading..."
            
            // 立即加载登录页面
            webView.loadUrl("https://console.dining.example/login")
            
            // 设置WebViewClient和WebChromeClient
            webView.webViewClient = createWebViewClient(isLoginPage = true)
            // The clients are installed after loadUrl. That works because loadUrl returns before
            // loading starts and its callbacks arrive later on the main thread.
            webView.webChromeClient = createWebChromeClient(isLoginPage = true)
            
            // setupWebView is skipped here; it runs later from handleLoginSuccess once the login
            // has reached the dashboard.
            return
        }
        
        // 已登录，正常加载主页面
        setupWebView()
    }
    
    /**
     * 初始化加载弹窗视图
     */
    private fun initLoadingViews() {
        // Makes repeated calls harmless, for example the login branch followed by setupWebView
        // after a login.
        if (!::loadingContainer.isInitialized) {
            loadingContainer = findViewById(R.id.loadingContainer)
            loadingProgress = findViewById(R.id.loadingProgress)
            loadingText = findViewById(R.id.loadingText)
        }
    }
    
    /**
     * Runs both from onCreate, for a user already logged in, and from handleLoginSuccess. The
     * order is: placeholder page, background initialization, WebView configuration, the real load,
     * the foreground service, a version check 3 s later and a permission check 2 s later.
     */
    private fun setupWebView() {
        // 初始化加载弹窗视图
        initLoadingViews()
        
        webView = findViewById(R.id.webView)
        
        // 首先显示占位页面
        webView.settings.javaScriptEnabled = true
        // A bundled asset is shown at once; the console loadUrl further down in this method
        // replaces it.
        webView.loadUrl("file:///android_asset/loading_placeholder.html")
        
        // 显示占位页面
        webView.visibility = View.VISIBLE
        // The overlay is hidden now and again one second later, in case a callback made it visible
        // in the meantime.
        loadingContainer.visibility = View.GONE
        
        // 1秒后确保加载弹窗已隐藏
        webView.postDelayed({
            loadingContainer.visibility = View.GONE
        }, 1000)
        
        // 启动异步初始化
        CoroutineScope(Dispatchers.IO).launch {
            // This scope is not tied to the activity lifecycle, so the work is not cancelled when
            // the activity is destroyed. Anything that touches the UI switches to
            // Dispatchers.Main.
            try {
                // 在主线程创建通知渠道
                withContext(Dispatchers.Main) {
                    // Creates the channel this class uses, then deletes four other channels. The
                    // deletions run only on API 26+, where notification channels exist.
                    NotificationHelper.createMenuLinksNotificationChannel(this@MainActivity)
                    
                    // 清理旧渠道（如果存在）
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        NotificationHelper.deleteFcmFallbackChannel(notificationManager)
                        NotificationHelper.deleteDefaultChannel(notificationManager)
                        NotificationHelper.deleteHighImportanceChannel(notificationManager)
                        NotificationHelper.deleteFcmDefaultChannel(notificationManager)
                    }
                }
                
                // 获取FCM Token并发送到服务器
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The completion listener runs later, outside the surrounding try. A
                        // failed task is ignored, and a null or empty result is handled by
                        // sendTokenToServer.
                        sendTokenToServer(task.result)
                    }
                }
                
                // 在主线程请求通知权限
                withContext(Dispatchers.Main) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33. Both branches
                    // make the same request with code 1001, the code onRequestPermissionsResult
                    // checks for.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                android.Manifest.permission.POST_NOTIFICATIONS
                            ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            
                            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                                    this@MainActivity,
                                    android.Manifest.permission.POST_NOTIFICATIONS
                                )) {
                                // 可以显示说明，但现在直接请求
                                androidx.core.app.ActivityCompat.requestPermissions(
                                    this@MainActivity,
                                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                                    1001
                                )
                            } else {
                                // 直接请求权限
                                androidx.core.app.ActivityCompat.requestPermissions(
                                    this@MainActivity,
                                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                                    1001
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches failures from the channel and permission steps, which run synchronously
                // in this try.
                android.util.Log.e("MainActivity", "异步初始化失败", e)
            }
        }
        
        webView = findViewById(R.id.webView)
        
        // 注册打印JavaScript接口
        val printerInterface = PrinterJavaScriptInterface(this@MainActivity)
        webView.addJavascriptInterface(printerInterface, "AndroidPrinter")
        
        // 设置WebView
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        
        // 设置WebViewClient和WebChromeClient
        webView.webViewClient = createWebViewClient(isLoginPage = false)
        webView.webChromeClient = createWebChromeClient(isLoginPage = false)
        
        // 设置按钮
        setupButtons()
        
        // 加载实际页面
        webView.loadUrl("https://console.dining.example")
        
        // 启动后台保活服务
        androidx.core.content.ContextCompat.startForegroundService(this, Intent(this, BackgroundService::class.java))

        // 初始化版本检查器
        versionChecker = VersionChecker(this@MainActivity)
        
        // 延迟3秒检查版本更新
        if (BuildConfig.ENABLE_VERSION_CHECK) {
            // delay(3000) suspends without blocking the main thread. The dialog appears only when
            // checkForUpdates returns non-null, and the whole check runs only when the build
            // enables it.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    kotlinx.coroutines.delay(3000)
                    val updateInfo = versionChecker.checkForUpdates()
                    if (updateInfo != null) {
                        versionChecker.showUpdateDialog(updateInfo)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("MainActivity", "版本检查失败", e)
                }
            }
        }
        
        // 2秒后检查权限
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 2 s after setup and shows the dialog only when at least one permission is
            // reported missing.
            val permissionState = PermissionChecker.checkPermissions(this)
            if (permissionState.missingPermissions.isNotEmpty()) {
                showPermissionDialog(permissionState)
            }
        }, 2000)
    }
    
    /**
     * 将FCM Token与登录token一起发送到服务器
     */
    fun sendTokenToServer(token: String?) {
        // A null or empty FCM token ends the call at once. Otherwise the login token is read from
        // the page. If it is not there yet, the method waits 5 s and tries exactly once more, then
        // gives up. For example, if the page has not stored its user entry by the first read but
        // has by the second, the upload uses the retried value.
        if (token.isNullOrEmpty()) {
            if (DebugActivity.isDebugMode(this)) {
                DebugLogger.getInstance().debugFcm("Token为空，无法发送到服务器")
            }
            return
        }
        if (DebugActivity.isDebugMode(this)) {
            // take(20) also works on shorter tokens and just returns the whole string.
            DebugLogger.getInstance().debugFcm("开始发送Token到服务器: ${token.take(20)}...")
        }
        // Runs on Main because getTokenFromWebView has to call into the WebView from the UI
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val authToken = getTokenFromWebView()
                if (!authToken.isNullOrEmpty()) {
                    uploadFcmToken(authToken, token)
                    return@launch
                }
                
                // 登录token尚未获取到，5秒后重试一次
                delay(5000)
                val retryToken = getTokenFromWebView()
                if (retryToken.isNullOrEmpty()) {
                    Log.e("MainActivity", "重试后仍无法获取登录token")
                    if (DebugActivity.isDebugMode(this@MainActivity)) {
                        DebugLogger.getInstance().debugFcm("❌ 无法获取登录token，无法上传FCM Token")
                    }
                    return@launch
                }
                uploadFcmToken(retryToken, token)
            } catch (e: Exception) {
                // Catches exceptions from either read and from starting the upload. Errors inside
                // the upload thread itself are not seen here.
                Log.e("MainActivity", "获取登录token失败", e)
                if (DebugActivity.isDebugMode(this@MainActivity)) {
                    DebugLogger.getInstance().debugFcm("获取登录token异常: ${e.message}")
                }
            }
        }
    }
    
    /**
     * 从WebView的localStorage中读取登录token
     */
    private suspend fun getTokenFromWebView(): String? = withContext(Dispatchers.Main) {
        // Reads the login token from the page's localStorage: the first key containing "user" is
        // parsed as JSON and its token field is taken. evaluateJavascript hands back a
        // JSON-encoded result, so a JS null arrives as the text "null" and a string arrives
        // quoted; for example "\"abc\"" becomes abc. A missing key, bad JSON or an empty token all
        // yield null. It waits for the page's answer, however long the page takes.
        suspendCancellableCoroutine { continuation ->
            webView.evaluateJavascript(
                """
                (function() {
                    try {
                        const userKey = Object.keys(localStorage).find(k => k.includes('user'));
                        if (userKey) {
                            const userData = JSON.parse(localStorage.getItem(userKey));
                            return userData.token || null;
                        }
                        return null;
                    } catch(e) {
                        return null;
                    }
                })();
                """.trimIndent()
            ) { result ->
                continuation.resume(result?.takeIf { it != "null" }?.removeSurrounding("\""))
            }
        }
    }
    
    /**
     * 在后台线程上传FCM Token
     */
    private fun uploadFcmToken(authToken: String, fcmToken: String) {
        // OrderPrintService reads the page's login token from app_prefs.
        getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putString("login_token", authToken).apply()
        // BackgroundTokenTask runs on a new thread, so its work stays off the main thread, and
        // nothing is reported back to this activity.
        Thread {
            BackgroundTokenTask(this, authToken, fcmToken).run()
        }.start()
    }
    
    /**
     * 创建登录页面的WebViewClient
     */
    private fun createLoginWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                
                if (DebugActivity.isDebugMode(this@MainActivity)) {
                    DebugLogger.getInstance().debugDevice("登录页面加载完成: $url")
                }
                
                // 3秒后隐藏弹窗
                handler.postDelayed({
                    loadingContainer.visibility = View.GONE
                }, 3000)
            }
            
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                
                // 确保只处理主页面的错误
                if (request?.isForMainFrame == true) {
                    if (DebugActivity.isDebugMode(this@MainActivity)) {
                        DebugLogger.getInstance().debugDevice("登录页面加载错误: ${error?.description}")
                    }
                    
                    // 错误时也隐藏弹窗
                    loadingContainer.visibility = View.GONE
                }
            }
        }
    }
    
    /**
     * 创建登录页面的WebChromeClient
     */
    private fun createLoginWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
                super.onProgressChanged(view, progress)
                loadingProgress.progress = progress
                if (progress == 100) {
                    loadingText.text = "加载完成"
                } else {
                    loadingText.text = "加载中... $progress%"
                }
            }
        }
    }
    
    /**
     * 统一创建WebViewClient
     * @param isLoginPage 是否为登录页面（默认已登录）
     */
    private fun createWebViewClient(isLoginPage: Boolean = false): WebViewClient {
        // isLoginPage is captured by the returned client and changes three behaviours: the log
        // label, whether a dashboard page counts as a login, and whether errors hide the overlay.
        return object : WebViewClient() {
            /**
             * Runs when a page finishes loading. Home and login pages make the WebView visible and
             * hide the overlay. On the login client only, a page whose URL contains /dashboard
             * calls handleLoginSuccess, which swaps in the logged-in clients.
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                
                if (DebugActivity.isDebugMode(this@MainActivity)) {
                    val pageType = if (isLoginPage) "登录页面" else "主页面"
                    DebugLogger.getInstance().debugDevice("$pageType 加载完成: $url")
                }
                
                // 确保WebView可见
                if (url != null && (
                    url == "https://console.dining.example" || 
                    url == "https://console.dining.example/" ||
                    url == "https://console.dining.example/login" ||
                    url == "https://console.dining.example/login/"
                )) {
                    // The comparison is exact: four URLs, the home and login pages with and
                    // without a trailing slash. A URL with a query string or any other path
                    // matches none of them.
                    view?.visibility = View.VISIBLE
                    // 隐藏加载容器
                    loadingContainer.visibility = View.GONE
                    
                } else if (isLoginPage && url != null && url.contains("/dashboard")) {
                    // 如果登录页面跳转到了dashboard，说明登录成功
                    handleLoginSuccess(this@MainActivity)
                }
            }
            
            /**
             * Errors for subresources such as images or scripts are ignored, and only main-frame
             * failures are handled.
             */
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                
                // 确保只处理主页面的错误
                if (request?.isForMainFrame == true) {
                    val pageType = if (isLoginPage) "登录页面" else "主页面"
                    val errorMsg = "$pageType 加载错误: ${error?.description}"
                    
                    if (DebugActivity.isDebugMode(this@MainActivity)) {
                        DebugLogger.getInstance().debugDevice(errorMsg)
                    }
                    
                    // The message is wrapped in an Exception so Log.e records a stack trace next
                    // to it.
                    android.util.Log.e("MainActivity", "WebView加载错误", Exception(errorMsg))
                    
                    // 出错时也隐藏弹窗
                    if (!isLoginPage) {
                        loadingContainer.visibility = View.GONE
                    }
                }
            }
            
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Any URL containing /dashboard is caught (the #/dashboard test is a subset of
                // that). The original navigation is always cancelled by returning true, the
                // overlay is shown, and a notification-permission check is scheduled. Pages loaded
                // with loadUrl do not pass through this method, so the reload below does not come
                // back in here.
                val url = request?.url?.toString()
                
                // 如果URL包含dashboard，拦截并强制重新加载
                if (url != null && (url.contains("#/dashboard") || url.contains("/dashboard"))) {
                    android.util.Log.d("MainActivity", "拦截并重新加载 Dashboard URL: $url")
                    
                    // 显示加载动画
                    loadingContainer.visibility = View.VISIBLE
                    
                    // 请求显示通知权限
                    try {
                        // lifecycleScope cancels the delayed check if the activity is destroyed
                        // within the 500 ms.
                        lifecycleScope.launch {
                            kotlinx.coroutines.delay(500)
                            NotificationPermissionHelper.checkAndRequestPermission(this@MainActivity)
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "请求通知权限失败", e)
                    }
                    
                    if (DebugActivity.isDebugMode(this@MainActivity)) {
                        DebugLogger.getInstance().debugDevice("拦截虚拟 Dashboard URL 并强制刷新: $url")
                    }
                    
                    // 防抖处理：避免短时间内多次刷新
                    val currentTime = System.currentTimeMillis()
                    // Debounce against reloadDebounceTime (2000 ms). Intercepts at t=0, t=1500 and
                    // t=2500 ms give a reload at 0, nothing at 1500 (the navigation is still
                    // cancelled) and a reload at 2500, since 2500 − 0 > 2000.
                    if (currentTime - lastReloadTime > reloadDebounceTime) {
                        lastReloadTime = currentTime
                        
                        // 强制重新加载 Dashboard URL
                        view?.loadUrl("https://console.dining.example/dashboard")
                    }
                    
                    // Returned even when the debounce skipped the reload, so the original
                    // navigation never goes ahead.
                    return true // 拦截原有导航
                }
                
                // 对于其他所有导航，正常处理（返回false，让WebView继续加载）
                return false
            }
            
            /**
             * String overload with the same logic, called by WebView on versions before API 24.
             * Any change to the interception must be made in both overloads.
             */
            @Suppress("DEPRECATION")
            @Deprecated("Deprecated in API 24")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // 兼容Android 7.0以下
                if (url != null && (url.contains("#/dashboard") || url.contains("/dashboard"))) {
                    // 如果URL包含dashboard，拦截并强制重新加载
                    android.util.Log.d("MainActivity", "拦截并重新加载 Dashboard URL(旧版API): $url")
                    
                    // 显示加载动画
                    loadingContainer.visibility = View.VISIBLE
                    
                    // 请求显示通知权限
                    try {
                        lifecycleScope.launch {
                            kotlinx.coroutines.delay(500)
                            NotificationPermissionHelper.checkAndRequestPermission(this@MainActivity)
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "请求通知权限失败", e)
                    }
                    
                    if (DebugActivity.isDebugMode(this@MainActivity)) {
                        DebugLogger.getInstance().debugDevice("拦截虚拟 Dashboard URL 并强制刷新: $url")
                    }
                    
                    // 防抖处理：避免短时间内多次刷新
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastReloadTime > reloadDebounceTime) {
                        lastReloadTime = currentTime
                        
                        // 强制重新加载 Dashboard URL
                        view?.loadUrl("https://console.dining.example/dashboard")
                    }
                    
                    return true // 拦截原有导航
                }
                
                // 对于其他所有导航，正常处理（返回false，让WebView继续加载）
                return false
            }
        }
    }
    
    /**
     * 统一创建WebChromeClient
     * @param isLoginPage 是否为登录页面（默认已登录）
     */
    private fun createWebChromeClient(isLoginPage: Boolean = false): WebChromeClient {
        // Below 100 it updates the bar and the label, for example progress 42 gives "Loading...
        // 42%". At 100 it hides the overlay and leaves the bar at its last value.
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
                super.onProgressChanged(view, progress)
                // 显示加载进度条
                if (progress < 100) {
                    loadingProgress.progress = progress
                    loadingText.text = "Loading... $progress%"
                } else {
                    // 加载完成，隐藏加载弹窗
                    loadingContainer.visibility = View.GONE
                    if (DebugActivity.isDebugMode(this@MainActivity)) {
                        val pageName = if (isLoginPage) "登录页面" else "主页面"
                        DebugLogger.getInstance().debugDevice("${pageName}加载完成")
                    }
                }
            }
        }
    }
    
    /**
     * Back goes through the WebView history first and leaves the activity only when there is no
     * page to go back to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 通知权限请求结果
        if (requestCode == 1001 && grantResults.isNotEmpty()) {
            val notificationResult = grantResults[0]
        }
    }
    
    /**
     * Sets the soft input mode on every resume. The button refresh is skipped on paths where
     * setupButtons never ran.
     */
    override fun onResume() {
        super.onResume()
        // 输入法弹出时调整窗口大小
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // 更新调试按钮状态
        if (::debugButton.isInitialized) {
            updateDebugButton()
        }
    }
    
    /**
     * isFinishing separates a real exit from a configuration change, so in release builds debug
     * mode is turned off only on a real exit.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 非调试构建：退出时关闭调试模式
        if (!BuildConfig.DEBUG && isFinishing) {
            DebugActivity.setDebugEnabled(this, false)
        }
    }
    
    /**
     * 设置按钮
     */
    private fun setupButtons() {
        // 获取按钮引用
        debugButton = findViewById(R.id.debugButton)
        // All three buttons must exist in activity_main; setupButtons runs once per WebView setup
        // path.
        printerButton = findViewById(R.id.printerButton)
        simulatorButton = findViewById(R.id.simulatorButton)
        
        // 打印机按钮：触发打印编辑器
        printerButton.setOnClickListener {
            // Sends a synthetic Shift+G keydown to the page's document, so whatever the page binds
            // to that key runs. The native side gets no result back.
            webView.evaluateJavascript("""
                (function() {
                    const event = new KeyboardEvent('keydown', { key: 'g', keyCode: 71, which: 71, shiftKey: true, bubbles: true });
                    document.dispatchEvent(event);
                })();
            """.trimIndent(), null)
            Toast.makeText(this, "已触发打印功能", Toast.LENGTH_SHORT).show()
        }
        
        // 登入页面按钮（短按：导航到管理后台首页）
        simulatorButton.setOnClickListener {
            // 短按：跳转到管理后台首页
            if (webView != null) {
                // Loads the console home page.
                webView.loadUrl("https://console.dining.example")
                Toast.makeText(this, "已跳转到管理后台", Toast.LENGTH_SHORT).show()
            }
        }
        
        // 登入页面按钮长按：切换调试状态（自动保存）
        simulatorButton.setOnLongClickListener {
            // 长按：切换调试状态（自动保存）
            val newState = !DebugActivity.isDebugMode(this)
            // The new state is persisted through DebugActivity. This listener does not refresh the
            // button visibility; updateDebugButton does that later.
            DebugActivity.setDebugEnabled(this, newState)
            Toast.makeText(
                this,
                if (newState) "调试已开启" else "调试已关闭",
                Toast.LENGTH_SHORT
            ).show()
            true
        }
        
        // 非调试构建：隐藏调试按钮和登入页面按钮，监听隐藏手势
        if (!BuildConfig.DEBUG) {
            // Release build: the debug and simulator buttons are hidden, the printer button is
            // shown, and the gesture listener is put on the WebView. The return skips all
            // debug-button wiring.
            debugButton.visibility = android.view.View.GONE
            printerButton.visibility = android.view.View.VISIBLE
            simulatorButton.visibility = android.view.View.GONE
            webView.setOnTouchListener(SecretGestureListener(this))
            return
        }
        
        // 调试构建：初始化按钮
        debugButton.visibility = android.view.View.VISIBLE
        
        // 调试按钮点击事件（短按：打开调试Activity）
        debugButton.setOnClickListener {
            // Short press on the debug button opens DebugActivity.
            val intent = Intent(this, DebugActivity::class.java)
            startActivity(intent)
        }
        
        // 调试按钮长按事件（切换调试模式）
        debugButton.setOnLongClickListener {
            // Long press inverts the persisted flag and refreshes alpha, label and visibility at
            // once.
            val currentMode = DebugActivity.isDebugMode(this)
            DebugActivity.setDebugEnabled(this, !currentMode)
            updateDebugButton()
            val message = if (!currentMode) "调试模式已开启" else "调试模式已关闭"
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            true
        }
        
        // Sets the initial look of the button from the stored debug flag.
        updateDebugButton()
        
        if (DebugActivity.isDebugMode(this)) {
            DebugLogger.getInstance().debugDevice("调试按钮已设置，点击启动调试页面，长按切换调试模式")
        }
        
        // 初始化按钮可见性
        updateButtonVisibility()
    }
    
    /**
     * 更新调试按钮的透明度和文字
     */
    fun updateDebugButton() {
        // Public so onResume can call it. Debug mode on gives alpha 0.8 and the label 调试; off
        // gives alpha 0.4 and 调试(关). Ends by recomputing button visibility.
        val isDebugMode = DebugActivity.isDebugMode(this)
        
        // 更新透明度
        debugButton.alpha = if (isDebugMode) 0.8f else 0.4f
        
        // 更新文字提示
        debugButton.text = if (isDebugMode) "调试" else "调试(关)"
        
        // 更新按钮可见性
        updateButtonVisibility()
    }
    
    /**
     * 更新按钮可见性（调试模式开启时显示登入页面按钮，关闭时隐藏）
     */
    private fun updateButtonVisibility() {
        // Returns quietly until setupButtons has assigned both buttons.
        if (!::printerButton.isInitialized || !::simulatorButton.isInitialized) {
            return
        }
        val isDebugMode = DebugActivity.isDebugMode(this)
        
        // 非调试构建：调试模式关闭时隐藏调试按钮
        if (!BuildConfig.DEBUG) {
            // In release builds this only ever hides the debug button; nothing here makes it
            // visible again.
            if (::debugButton.isInitialized && debugButton.visibility == View.VISIBLE && !isDebugMode) {
                debugButton.visibility = View.GONE
            }
        }
        
        printerButton.visibility = View.VISIBLE
        // The simulator button follows the debug flag, visible when it is on and gone when it is
        // off.
        simulatorButton.visibility = if (isDebugMode) View.VISIBLE else View.GONE
    }

    /**
     * Runs a fresh check on every call; nothing is cached.
     */
    fun permissionState(): PermissionState = PermissionChecker.checkPermissions(this)

	/**
	 * 显示权限缺失对话框
	 */
    fun showPermissionDialog(missingPermissions: PermissionState) {
        // Lists each missing permission on its own line, followed by fixed text on the
        // consequences.
        val message = buildString {
            appendLine("检测到以下权限未设置:")
            appendLine()
            missingPermissions.missingPermissions.forEach { appendLine("❌ $it") }
            appendLine()
            appendLine("缺少这些权限会导致:")
            appendLine("• 无法接收新订单通知")
            appendLine("• 息屏状态下无法自动打印")
            appendLine("• 可能遗漏订单")
            appendLine()
            appendLine("建议立即设置")
        }
        // The positive button hands off to PermissionChecker.requestMissingPermissions. The
        // negative button and outside taps just close the dialog.
        AlertDialog.Builder(this)
            .setTitle("⚠️ 需要设置权限")
            .setMessage(message)
            .setPositiveButton("立即设置") { _, _ ->
                PermissionChecker.requestMissingPermissions(this)
            }
            .setNegativeButton("稍后") { _, _ ->
                // 用户选择稍后，不做任何操作
            }
            .setCancelable(true)
            .create()
            .show()
    }
    
    /**
     * Holds the debounce interval and the login hook called from the login page's WebViewClient.
     */
    companion object {
        // 防抖间隔：2秒内不重复刷新
        private const val reloadDebounceTime = 2000L
        
        /**
         * 处理登录成功（供登录流程使用）
         */
        fun handleLoginSuccess(activity: MainActivity) {
            // Records the login as is_logged_in = true and login_time in epoch milliseconds. apply
            // writes to disk asynchronously, but later reads see the new values at once, so the
            // next onCreate takes the logged-in branch.
            val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean("is_logged_in", true)
                putLong("login_time", System.currentTimeMillis())
                apply()
            }
            
            // 延迟3秒后隐藏弹窗
            activity.handler.postDelayed({
                // Re-reads the flag after 3 s, so the overlay stays visible if the flag was
                // cleared in the meantime.
                if (prefs.getBoolean("is_logged_in", false)) {
                    activity.loadingContainer.visibility = View.GONE
                }
            }, 3000)
            
            // Logs the login only when debug mode is on; setupWebView then replaces the login
            // clients with the logged-in ones and loads the console.
            if (DebugActivity.isDebugMode(activity)) {
                DebugLogger.getInstance().debugDevice("用户登录成功")
            }
            
            // 加载网页
            activity.setupWebView()
        }
    }
}
