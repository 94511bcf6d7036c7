/*
 * Dialog button listener that cancels the clicked dialog and does nothing else, whichever button
 * index arrives.
 */
package com.calvilor;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnClickListener {
    final MahjongParadise activity;

    ExitCancelListener(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
