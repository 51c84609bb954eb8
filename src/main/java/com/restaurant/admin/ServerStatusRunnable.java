/*
 * Writes the result of a server test to the debug log and shows no toast. caseIndex 0 reports
 * sending a token to the server, logging the response code and body on success. Any other value
 * reports a connection check, logging the response code, time and server URL on success. Both
 * branches log the error and response code on failure, and the connection branch logs the server
 * URL on both paths.
 */
package com.restaurant.admin;

import com.restaurant.admin.utils.TestResult;

public final class ServerStatusRunnable implements Runnable {
    public final int caseIndex;
    public final TestResult result;
    public final DebugActivity activity;

    public ServerStatusRunnable(TestResult result, DebugActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.result = result;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only the token branch logs the response body, and only the connection branch logs the
        // response time.
        switch (caseIndex) {
            case 0:
                if (result.success) {
                    activity.appendLog("✅ Token发送到服务器成功");
                    activity.appendLog("响应码: " + result.responseCode);
                    activity.appendLog("响应内容: " + result.responseBody);
                    return;
                }
                activity.appendLog("❌ Token发送到服务器失败");
                activity.appendLog("错误: " + result.error);
                activity.appendLog("响应码: " + result.responseCode);
                return;
            default:
                if (result.success) {
                    activity.appendLog("✅ 服务器连接成功");
                    activity.appendLog("响应码: " + result.responseCode);
                    activity.appendLog("响应时间: " + result.responseTime + "ms");
                    activity.appendLog("服务器地址: " + result.serverUrl);
                    return;
                }
                activity.appendLog("❌ 服务器连接失败");
                activity.appendLog("错误: " + result.error);
                activity.appendLog("响应码: " + result.responseCode);
                activity.appendLog("服务器地址: " + result.serverUrl);
                return;
        }
    }
}
