/*
 * Dialog button listener that only cancels the dialog it was clicked in, for any button index.
 */
package com.calvilor;

import android.content.DialogInterface;

final class HelpCancelListener implements DialogInterface.OnClickListener {
    final MahjongParadise activity;

    HelpCancelListener(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
