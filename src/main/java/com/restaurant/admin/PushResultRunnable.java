package com.restaurant.admin;

import android.widget.Toast;

import com.restaurant.admin.utils.PushTestResult;

/**
 * Logs the result of a push test. caseIndex 0 means the push went to the current account; any
 * other value means it went to a given user id held in target.
 */
public final class PushResultRunnable implements Runnable {
    public final int caseIndex;
    public final PushTestResult result;
    public final DebugActivity activity;
    public final String target;
    public final String title;
    public final String body;

    /**
     * Arguments are result, activity, target, title, body, then caseIndex. Target, title and body
     * are only copied into the log and the recorded push.
     */
    public PushResultRunnable(PushTestResult pushTestResult, DebugActivity debugActivity, String str, String str2, String str3, int i) {
        this.caseIndex = i;
        this.result = pushTestResult;
        this.activity = debugActivity;
        this.target = str;
        this.title = str2;
        this.body = str3;
    }

    @Override // java.lang.Runnable
    public final void run() {
    int i = this.caseIndex;
    int i2 = DebugActivity.initMarker;
    DebugActivity debugActivity = this.activity;
    String str = this.target;
    String str2 = this.title;
    String str3 = this.body;
    PushTestResult pushTestResult = this.result;
    switch (i) {
        case 0:
            if (pushTestResult.success) {
                debugActivity.appendLog("✅ 当前账号推送发送成功");
                debugActivity.appendLog("推送ID: " + pushTestResult.pushId);
                debugActivity.appendLog("目标用户: " + str);
                debugActivity.appendLog("响应时间: " + pushTestResult.responseTime + "ms");
                DebugActivity.onPushSent(debugActivity, "[" + str + "] " + str2, str3);
                // Success toasts use 0 (LENGTH_SHORT). Failure toasts use 1 (LENGTH_LONG).
                Toast.makeText(debugActivity, "推送已发送给当前账号", 0).show();
                return;
            }
            debugActivity.appendLog("❌ 当前账号推送发送失败");
            String str4 = pushTestResult.error;
            debugActivity.appendLog("错误: " + str4);
            Toast.makeText(debugActivity, "推送发送失败: " + str4, 1).show();
            return;
        default:
            if (pushTestResult.success) {
                debugActivity.appendLog("✅ 指定用户推送发送成功");
                debugActivity.appendLog("推送ID: " + pushTestResult.pushId);
                debugActivity.appendLog("目标用户ID: " + str);
                debugActivity.appendLog("响应时间: " + pushTestResult.responseTime + "ms");
                // With target "42" and title "Hi", this records "[用户42] Hi". Case 0 would record
                // "[42] Hi".
                DebugActivity.onPushSent(debugActivity, "[用户" + str + "] " + str2, str3);
                Toast.makeText(debugActivity, "推送已发送给用户 " + str, 0).show();
                return;
            }
            debugActivity.appendLog("❌ 指定用户推送发送失败");
            String str5 = pushTestResult.error;
            debugActivity.appendLog("错误: " + str5);
            Toast.makeText(debugActivity, "推送发送失败: " + str5, 1).show();
            return;
    }
    }
}
