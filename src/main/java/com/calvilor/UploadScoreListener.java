/*
 * Handles the upload-score button: it reads the stored gold-coin count and, if the count is
 * positive, uploads it for the activity's account on a new thread, then shows a toast with the
 * outcome. Whatever the count, it clears autoSubmit, records the score as submitted and cancels
 * the dialog at once, without waiting for the upload.
 */
package com.calvilor;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calvilor_3.R;

/**
 * Upload score to ranking server.
 */
final class UploadScoreListener implements DialogInterface.OnClickListener {
    final MahjongParadise activity;

    UploadScoreListener(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        int gold = this.activity.loadIntPref(MahjongParadise.KEY_GOLD_COIN, 0);
        // A missing preference reads as 0, so no upload runs and no toast appears.
        if (gold > 0) {
            // The upload runs off the UI thread; its toast is posted back to it.
            new Thread(() -> {
                // Upload score to server
                RankClient rankClient = new RankClient(this.activity);
                rankClient.setPackageName(this.activity.getPackageName());

                int result = rankClient.uploadScore(this.activity.accountName, gold);

                String message;
                // 1 is success and 0 a failed upload; any other value, such as -1, is reported as
                // a connection failure.
                if (result == 1) {
                    // Upload success
                    message = this.activity.getResources().getString(R.string.err_upload_success);
                } else if (result == 0) {
                    // Upload failed
                    message = this.activity.getResources().getString(R.string.err_upload_fail);
                } else {
                    // Connection error
                    message = this.activity.getResources().getString(R.string.err_connection_fail);
                }

                this.activity.runOnUiThread(() -> Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show());
            }).start();
        }

        this.activity.autoSubmit = false;
        this.activity.savePrefInt(MahjongParadise.KEY_SCORE_SUBMITTED, 1);
        dialog.cancel();
    }
}
