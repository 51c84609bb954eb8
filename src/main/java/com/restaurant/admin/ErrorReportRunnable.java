package com.restaurant.admin;

import android.widget.Toast;

/**
 * Reports an exception from one of DebugActivity's test actions. caseIndex picks the message
 * prefix. Every case writes to the activity log and prints the stack trace.
 */
public final class ErrorReportRunnable implements Runnable {
    public final int caseIndex;
    public final DebugActivity activity;
    public final Exception exception;

    /**
     * caseIndex is the last argument, unlike the field order. Values 0 to 7 pick a named case. Any
     * other value is reported as a server connection test failure.
     */
    public ErrorReportRunnable(DebugActivity caller, Exception cause, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = caller;
        this.exception = cause;
    }

    @Override // java.lang.Runnable
    public final void run() {
    int i = this.caseIndex;
    int i2 = DebugActivity.initMarker;
    DebugActivity debugActivity = this.activity;
    Exception cause = this.exception;
    switch (i) {
        case 0:
            String loginTest = "❌ 登录测试异常: " + cause.getMessage();
            debugActivity.appendLog(loginTest);
            cause.printStackTrace();
            // The literal 1 is Toast.LENGTH_LONG. getMessage() may be null, and concatenation
            // shows it as "null". Cases 1, 6, 7 and the default show no toast, only the log line.
            Toast.makeText(debugActivity, "登录异常: " + cause.getMessage(), 1).show();
            return;
        case 1:
            String deviceToken = "❌ 设备令牌发送异常: " + cause.getMessage();
            debugActivity.appendLog(deviceToken);
            cause.printStackTrace();
            return;
        case 2:
            String broadcast = "❌ 广播推送异常: " + cause.getMessage();
            debugActivity.appendLog(broadcast);
            cause.printStackTrace();
            Toast.makeText(debugActivity, "广播推送异常: " + cause.getMessage(), 1).show();
            return;
        case 3:
            String currentAccount = "❌ 当前账号推送异常: " + cause.getMessage();
            debugActivity.appendLog(currentAccount);
            cause.printStackTrace();
            Toast.makeText(debugActivity, "推送异常: " + cause.getMessage(), 1).show();
            return;
        case 4:
            String specificUser = "❌ 指定用户推送异常: " + cause.getMessage();
            debugActivity.appendLog(specificUser);
            cause.printStackTrace();
            Toast.makeText(debugActivity, "推送异常: " + cause.getMessage(), 1).show();
            return;
        case 5:
            String switchAccount = "❌ 账号切换异常: " + cause.getMessage();
            debugActivity.appendLog(switchAccount);
            cause.printStackTrace();
            Toast.makeText(debugActivity, "账号切换异常: " + cause.getMessage(), 1).show();
            return;
        case 6:
            String fcmTest = "❌ FCM Token测试异常: " + cause.getMessage();
            debugActivity.appendLog(fcmTest);
            cause.printStackTrace();
            return;
        case 7:
            String sendTest = "❌ 发送Token测试异常: " + cause.getMessage();
            debugActivity.appendLog(sendTest);
            cause.printStackTrace();
            return;
        default:
            String serverConnection = "❌ 服务器连接测试异常: " + cause.getMessage();
            debugActivity.appendLog(serverConnection);
            cause.printStackTrace();
            return;
    }
    }
}
