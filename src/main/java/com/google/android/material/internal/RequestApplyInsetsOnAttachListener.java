/*
 * Removes itself the first time the view it is registered on is attached, then asks that view to
 * dispatch window insets again; detach does nothing.
 */
package com.google.android.material.internal;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class RequestApplyInsetsOnAttachListener implements View.OnAttachStateChangeListener {
    @Override
    public final void onViewAttachedToWindow(View view) {
        // Removing before the request makes this fire only once, so later reattaches do not
        // request insets again.
        view.removeOnAttachStateChangeListener(this);
        ViewCompat.requestApplyInsets(view);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }
}
