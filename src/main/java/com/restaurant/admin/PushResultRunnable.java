/*
 * Reports the outcome of a targeted push test on the debug screen. caseIndex 0 means a push to the
 * current account, and any other value means a push to a given user ID. On success each branch
 * logs the push ID, target and response time, records the push through DebugActivity.onPushSent
 * with a title tagged by target, and shows a short toast. On failure it logs the error and shows a
 * long toast.
 */
package com.restaurant.admin;

import android.widget.Toast;

import com.restaurant.admin.utils.PushTestResult;

public final class PushResultRunnable implements Runnable {
    public final int caseIndex;
    public final PushTestResult result;
    public final DebugActivity activity;
    public final String target;
    public final String title;
    public final String body;

    public PushResultRunnable(PushTestResult result, DebugActivity activity, String target, String title, String body, int caseIndex) {
        this.caseIndex = caseIndex;
        this.result = result;
        this.activity = activity;
        this.target = target;
        this.title = title;
        this.body = body;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0:
                if (result.success) {
                    activity.appendLog("✅ 当前账号推送发送成功");
                    activity.appendLog("推送ID: " + result.pushId);
                    activity.appendLog("目标用户: " + target);
                    activity.appendLog("响应时间: " + result.responseTime + "ms");
                    // Example: target "42" and title "Hi" record the title "[42] Hi". The body is
                    // passed through unchanged.
                    DebugActivity.onPushSent(activity, "[" + target + "] " + title, body);
                    Toast.makeText(activity, "推送已发送给当前账号", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.appendLog("❌ 当前账号推送发送失败");
                activity.appendLog("错误: " + result.error);
                // Both branches show this same failure toast, so only the log lines tell which
                // push failed.
                Toast.makeText(activity, "推送发送失败: " + result.error, Toast.LENGTH_LONG).show();
                return;
            default:
                if (result.success) {
                    activity.appendLog("✅ 指定用户推送发送成功");
                    activity.appendLog("推送ID: " + result.pushId);
                    activity.appendLog("目标用户ID: " + target);
                    activity.appendLog("响应时间: " + result.responseTime + "ms");
                    // Here the tag also carries the user label before the target, so target "42"
                    // and title "Hi" record "[用户42] Hi".
                    DebugActivity.onPushSent(activity, "[用户" + target + "] " + title, body);
                    Toast.makeText(activity, "推送已发送给用户 " + target, Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.appendLog("❌ 指定用户推送发送失败");
                activity.appendLog("错误: " + result.error);
                Toast.makeText(activity, "推送发送失败: " + result.error, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
