/*
 * Callback for a WebView script result that stores a caseIndex its empty handler never reads.
 */
package com.restaurant.admin;

import android.webkit.ValueCallback;

public final class JsValueCallback implements ValueCallback<String> {
    public final int caseIndex;

    public JsValueCallback(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    /** The script's result is not used. */
    @Override
    public final void onReceiveValue(String value) {
    }
}
