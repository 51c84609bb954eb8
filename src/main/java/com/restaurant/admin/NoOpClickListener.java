/*
 * Dialog click listener that ignores every click, whichever button was pressed.
 */
package com.restaurant.admin;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
