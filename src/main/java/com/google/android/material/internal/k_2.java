package com.google.android.material.internal;

import android.view.View;

import i0.i0_2;
import i0.v0_2;

import java.util.WeakHashMap;

public final class k_2 implements View.OnAttachStateChangeListener {
    @Override
    public final void onViewAttachedToWindow(View view) {
        // Removes itself before the call below, so this listener acts only on the first attach
        // after it is registered.
        view.removeOnAttachStateChangeListener(this);
        WeakHashMap weakHashMap = v0_2.a;
        i0_2.c(view);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }
}
