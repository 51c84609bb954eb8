/*
 * Reports an exception thrown by one of the debug screen's tests. caseIndex picks the test label
 * that prefixes the message in the activity log, and the stack trace is always printed. Cases 0,
 * 2, 3, 4 and 5 also repeat the message in a long toast. The constructor takes the activity and
 * the exception before the index, which is not the order the fields are declared in.
 */
package com.restaurant.admin;

import android.widget.Toast;

public final class ErrorReportRunnable implements Runnable {
    public final int caseIndex;
    public final DebugActivity activity;
    public final Exception exception;

    public ErrorReportRunnable(DebugActivity caller, Exception cause, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = caller;
        this.exception = cause;
    }

    @Override
    public final void run() {
        // Index 0 to 7 select the login, device token, broadcast push, current-account push,
        // specific-user push, account switch, FCM token and send-token labels. Any other value,
        // negative ones included, falls to the server connection label.
        switch (caseIndex) {
            case 0:
                activity.appendLog("❌ 登录测试异常: " + exception.getMessage());
                exception.printStackTrace();
                // getMessage() may be null, and concatenation shows it as "null". Cases 1, 6, 7 and
                // the default show no toast, only the log line.
                Toast.makeText(activity, "登录异常: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
            case 1:
                activity.appendLog("❌ 设备令牌发送异常: " + exception.getMessage());
                exception.printStackTrace();
                return;
            case 2:
                activity.appendLog("❌ 广播推送异常: " + exception.getMessage());
                exception.printStackTrace();
                // Cases 3 and 4 use the same toast text, so only their log lines tell the two
                // pushes apart.
                Toast.makeText(activity, "广播推送异常: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
            case 3:
                activity.appendLog("❌ 当前账号推送异常: " + exception.getMessage());
                exception.printStackTrace();
                Toast.makeText(activity, "推送异常: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
            case 4:
                activity.appendLog("❌ 指定用户推送异常: " + exception.getMessage());
                exception.printStackTrace();
                Toast.makeText(activity, "推送异常: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
            case 5:
                activity.appendLog("❌ 账号切换异常: " + exception.getMessage());
                exception.printStackTrace();
                Toast.makeText(activity, "账号切换异常: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
            case 6:
                activity.appendLog("❌ FCM Token测试异常: " + exception.getMessage());
                exception.printStackTrace();
                return;
            case 7:
                activity.appendLog("❌ 发送Token测试异常: " + exception.getMessage());
                exception.printStackTrace();
                return;
            default:
                activity.appendLog("❌ 服务器连接测试异常: " + exception.getMessage());
                exception.printStackTrace();
                return;
        }
    }
}
