package com.restaurant.admin;

import android.webkit.ValueCallback;

public final class JsValueCallback implements ValueCallback<String> {
    public final int caseIndex;

    public JsValueCallback(int i) {
        this.caseIndex = i;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String obj) {
    int i = this.caseIndex;
    // The cast to String throws for any other type. Null passes through.
    String result = (String) obj;
    int i2 = MainActivity.initMarker;
    return;
    }
}
