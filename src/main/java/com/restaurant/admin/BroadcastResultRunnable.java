/*
 * Reports the outcome of a broadcast push test on the debug screen. On success it logs the push ID
 * and response time, records the sent push through DebugActivity.onPushSent with the title tagged
 * as a broadcast, and shows a short toast. On failure it logs the error and shows it in a long
 * toast.
 */
package com.restaurant.admin;

import android.widget.Toast;

import com.restaurant.admin.utils.PushTestResult;

public final class BroadcastResultRunnable implements Runnable {
    public final PushTestResult result;
    public final DebugActivity activity;
    public final String title;
    public final String body;

    public BroadcastResultRunnable(PushTestResult result, DebugActivity activity, String title, String body) {
        this.result = result;
        this.activity = activity;
        this.title = title;
        this.body = body;
    }

    @Override
    public final void run() {
        if (result.success) {
            activity.appendLog("✅ 广播推送发送成功");
            activity.appendLog("推送ID: " + result.pushId);
            activity.appendLog("响应时间: " + result.responseTime + "ms");
            // Only the recorded title gets the broadcast tag; the body is passed as given.
            DebugActivity.onPushSent(activity, "[广播] " + title, body);
            Toast.makeText(activity, "广播推送已发送", Toast.LENGTH_SHORT).show();
            // Returning here keeps the failure log lines and toast below from also running after a
            // success.
            return;
        }
        activity.appendLog("❌ 广播推送发送失败");
        activity.appendLog("错误: " + result.error);
        Toast.makeText(activity, "广播推送失败: " + result.error, Toast.LENGTH_LONG).show();
    }
}
