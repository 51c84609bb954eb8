package com.restaurant.admin;

import com.restaurant.admin.utils.TestResult;

/**
 * Logs a TestResult. caseIndex 0 is the token upload; any other value is the server connection
 * test, which also logs response time and server address.
 */
public final class ServerStatusRunnable implements Runnable {
    public final int caseIndex;
    public final TestResult result;
    public final DebugActivity activity;

    public ServerStatusRunnable(TestResult testResult, DebugActivity debugActivity, int i) {
        this.caseIndex = i;
        this.result = testResult;
        this.activity = debugActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
    int i = this.caseIndex;
    int i2 = DebugActivity.initMarker;
    DebugActivity debugActivity = this.activity;
    TestResult testResult = this.result;
    switch (i) {
        case 0:
            boolean z = testResult.success;
            int i3 = testResult.responseCode;
            if (z) {
                debugActivity.appendLog("✅ Token发送到服务器成功");
                debugActivity.appendLog("响应码: " + i3);
                debugActivity.appendLog("响应内容: " + testResult.responseBody);
                return;
            }
            // On failure the response code is still logged, whatever value TestResult holds. This
            // class shows no toast and only writes to the activity log.
            debugActivity.appendLog("❌ Token发送到服务器失败");
            debugActivity.appendLog("错误: " + testResult.error);
            debugActivity.appendLog("响应码: " + i3);
            return;
        default:
            boolean z2 = testResult.success;
            String str = testResult.serverUrl;
            int i4 = testResult.responseCode;
            if (z2) {
                debugActivity.appendLog("✅ 服务器连接成功");
                debugActivity.appendLog("响应码: " + i4);
                debugActivity.appendLog("响应时间: " + testResult.responseTime + "ms");
                debugActivity.appendLog("服务器地址: " + str);
                return;
            }
            debugActivity.appendLog("❌ 服务器连接失败");
            debugActivity.appendLog("错误: " + testResult.error);
            debugActivity.appendLog("响应码: " + i4);
            debugActivity.appendLog("服务器地址: " + str);
            return;
    }
    }
}
