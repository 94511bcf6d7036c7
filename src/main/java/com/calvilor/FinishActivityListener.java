/*
 * Dialog button listener that finishes the stored activity; it ignores the button index and does
 * not cancel or dismiss the dialog itself.
 */
package com.calvilor;

import android.content.DialogInterface;

/**
 * Finish click listener. Finishes the activity.
 */
final class FinishActivityListener implements DialogInterface.OnClickListener {
    final MahjongParadise activity;

    FinishActivityListener(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
