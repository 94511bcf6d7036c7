/*
 * Dialog button listener built around the activity; the click cancels the dialog whatever the
 * button index.
 */
package com.calvilor;

import android.content.DialogInterface;

/**
 * Click listener that cancels the dialog.
 */
final class PurchaseCancelListener implements DialogInterface.OnClickListener {
    final MahjongParadise activity;

    PurchaseCancelListener(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
