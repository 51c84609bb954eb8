/*
 * Drives MainActivity's loading overlay from page events: it is shown and reset when a page
 * starts, and hidden with the WebView revealed when it finishes. The mode picks the extra work.
 * MODE_MAIN injects a script that hides debug entries in release builds and loads every navigation
 * itself. Any other mode reads the page HTML and treats certain URLs as a finished login.
 */
package com.restaurant.admin

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.restaurant.admin.utils.DebugLogger
import debug.DebugFlags

class MainWebViewClient(
    private val activity: MainActivity,
    private val mode: Int
) : WebViewClient() {

    companion object {
        private const val MODE_MAIN = 0
    }

    /**
     * Both branches are identical, so a new page always restarts the overlay at 0.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        when (mode) {
            MODE_MAIN -> {
                super.onPageStarted(view, url, favicon)
                activity.loadingContainer.visibility = View.VISIBLE
                activity.loadingProgress.progress = 0
                activity.loadingText.text = "Loading..."
            }
            else -> {
                super.onPageStarted(view, url, favicon)
                activity.loadingContainer.visibility = View.VISIBLE
                activity.loadingProgress.progress = 0
                activity.loadingText.text = "Loading..."
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        when (mode) {
            MODE_MAIN -> {
                super.onPageFinished(view, url)
                activity.loadingContainer.visibility = View.GONE
                activity.webView.visibility = View.VISIBLE

                // Logging depends on the saved runtime flag, not on the build type.
                if (DebugFlags.isEnabled(activity)) {
                    DebugLogger.getInstance().debugDevice("主页面加载完成: $url")
                }

                // 非调试构建时隐藏页面中的调试入口
                if (!BuildConfig.ENABLE_DEBUG_LOG) {
                    // Hidden cells are tagged with a data attribute so later passes skip them. The
                    // MutationObserver reruns the pass on DOM changes. The window property stops a
                    // repeat injection on the next page finish from adding a second observer. If
                    // body is null, no observer is stored, so a later injection tries again.
                    activity.webView.evaluateJavascript(
                        """
(function() {
    // ✅ 修复: 包含emoji的完整文本匹配
    const HIDE_TEXTS = ['🔧 调试面板', '🔧 Debug Panel', '调试面板', 'Debug Panel'];
    function hideCells() {
        const cells = document.querySelectorAll('.van-cell');
        cells.forEach(cell => {
            if (cell.dataset && cell.dataset.androidHidden === 'true') {
                return;
            }
            const text = (cell.innerText || '').trim();
            if (text && HIDE_TEXTS.some(label => text.indexOf(label) !== -1)) {
                cell.style.display = 'none';
                cell.dataset.androidHidden = 'true';
                console.log('[Android] 已隐藏调试入口:', text);
            }
        });
    }

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', hideCells, { once: true });
    } else {
        hideCells();
    }

    if (!window.__androidHideDebugObserver) {
        const observer = new MutationObserver(() => hideCells());
        if (document.body) {
            observer.observe(document.body, { childList: true, subtree: true });
            window.__androidHideDebugObserver = observer;
        }
    }
    
    console.log('[Android] Release版本: 调试入口隐藏脚本已激活');
})();
""".trimIndent(),
                        JsValueCallback(0)
                    )
                }
            }
            else -> {
                super.onPageFinished(view, url)
                activity.loadingContainer.visibility = View.GONE
                activity.webView.visibility = View.VISIBLE

                // 读取页面内容
                view?.evaluateJavascript("document.body.innerHTML", CallbackDispatcher(activity, 1))
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        when (mode) {
            MODE_MAIN -> {
                // 允许所有 URL 加载
                url?.let { view?.loadUrl(it) }
                // Returning true after loadUrl stops the WebView from also handling the same
                // navigation.
                return true
            }
            else -> {
                url?.let {
                    // For example, a URL containing panel.example/orders counts as a logged-in
                    // page: the activity is told, and false lets the WebView load it normally. A
                    // URL with /login falls through to loadUrl.
                    if (it.contains("panel.example") && !it.contains("/login")) {
                        MainActivity.handleLoginSuccess(activity)
                        return false
                    }
                    view?.loadUrl(it)
                }
            // A null URL loads nothing, and the navigation is still marked as handled.
            return true
            }
        }
    }
}
