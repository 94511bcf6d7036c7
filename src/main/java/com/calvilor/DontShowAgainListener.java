package com.calvilor;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Click listener that sets the "don't show again" preference flag and closes the dialog.
 */
final class DontShowAgainListener implements View.OnClickListener {
    private final Dialog dialog;
    private final SharedPreferences.Editor editor;

    DontShowAgainListener(SharedPreferences.Editor editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // A null editor skips saving the flag, but the dialog is still dismissed.
        if (this.editor != null) {
            this.editor.putBoolean("dontshowagain", true);
            // commit() writes synchronously, so the flag is stored before the dialog closes.
            this.editor.commit();
        }
        this.dialog.dismiss();
    }
}
