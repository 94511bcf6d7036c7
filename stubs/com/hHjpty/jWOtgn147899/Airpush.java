// Stand-in for the Airpush ad SDK's entry class: shows no ad, counts the starts asked of it (mcairpush keeps no instance).
package com.hHjpty.jWOtgn147899;

import android.content.Context;

public class Airpush {
    public static int pushStarts, smartWallStarts, dialogStarts;
    public static boolean lastPushFlag;
    public final Context context;

    public Airpush(Context context) {
        this.context = context;
    }

    /** Push notifications: only counted. */
    public void startPushNotification(boolean flag) {
        pushStarts++;
        lastPushFlag = flag;
    }

    /** Smart-wall ad: only counted. */
    public void startSmartWallAd() {
        smartWallStarts++;
    }

    /** Dialog ad: only counted. */
    public void startDialogAd() {
        dialogStarts++;
    }
}
