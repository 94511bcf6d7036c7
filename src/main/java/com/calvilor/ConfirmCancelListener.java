/*
 * Dialog button listener whose click cancels the dialog it came from, whatever the button index.
 */
package com.calvilor;

import android.content.DialogInterface;

final class ConfirmCancelListener implements DialogInterface.OnClickListener {
    final MahjongParadise activity;

    ConfirmCancelListener(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
