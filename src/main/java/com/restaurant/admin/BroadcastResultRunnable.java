package com.restaurant.admin;

import android.widget.Toast;

import com.restaurant.admin.utils.PushTestResult;

public final class BroadcastResultRunnable implements Runnable {
    public final PushTestResult result;
    public final DebugActivity activity;
    public final String title;
    public final String body;

    public BroadcastResultRunnable(PushTestResult pushTestResult, DebugActivity debugActivity, String str, String str2) {
        this.result = pushTestResult;
        this.activity = debugActivity;
        this.title = str;
        this.body = str2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = DebugActivity.initMarker;
        DebugActivity debugActivity = this.activity;
        String str = this.title;
        String str2 = this.body;
        PushTestResult pushTestResult = this.result;
        if (pushTestResult.success) {
            debugActivity.appendLog("✅ 广播推送发送成功");
            debugActivity.appendLog("推送ID: " + pushTestResult.pushId);
            debugActivity.appendLog("响应时间: " + pushTestResult.responseTime + "ms");
            // A successful broadcast is recorded with a prefixed title, so "Hi" becomes "[广播] Hi".
            DebugActivity.onPushSent(debugActivity, "[广播] " + str, str2);
            // Toast.makeText throws on a thread without a Looper, so run must execute on one,
            // normally the main thread.
            Toast.makeText(debugActivity, "广播推送已发送", 0).show();
            return;
        }
        debugActivity.appendLog("❌ 广播推送发送失败");
        String str3 = pushTestResult.error;
        debugActivity.appendLog("错误: " + str3);
        Toast.makeText(debugActivity, "广播推送失败: " + str3, 1).show();
    }
}
