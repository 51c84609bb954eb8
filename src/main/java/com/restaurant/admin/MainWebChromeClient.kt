/*
 * Mirrors WebView load progress into MainActivity's progress bar and percentage label. Once
 * progress reaches 100, it posts a MainUiTask to the loading container after 300 ms.
 */
package com.restaurant.admin

import android.webkit.WebChromeClient
import android.webkit.WebView

class MainWebChromeClient(
    private val activity: MainActivity,
    private val mode: Int
) : WebChromeClient() {

    companion object {
        private const val MODE_MAIN = 0
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Both branches do the same work except for the task mode: MODE_MAIN posts MainUiTask mode
        // 3, and any other mode posts mode 4.
        when (mode) {
            MODE_MAIN -> {
                super.onProgressChanged(view, newProgress)
                activity.loadingProgress.progress = newProgress
                activity.loadingText.text = "Loading... $newProgress%"
                // Each callback reporting 100 or more posts its own delayed task.
                if (newProgress >= 100) {
                    activity.loadingContainer.postDelayed(MainUiTask(activity, 3), 300)
                }
            }
            else -> {
                super.onProgressChanged(view, newProgress)
                activity.loadingProgress.progress = newProgress
                activity.loadingText.text = "Loading... $newProgress%"
                if (newProgress >= 100) {
                    activity.loadingContainer.postDelayed(MainUiTask(activity, 4), 300)
                }
            }
        }
    }
}
