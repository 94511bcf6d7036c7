/*
 * Dialog button listener that cancels the clicked dialog and takes no other step, for any index.
 */
package com.calvilor;

import android.content.DialogInterface;

final class RetryCancelListener implements DialogInterface.OnClickListener {
    final MahjongParadise activity;

    RetryCancelListener(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
