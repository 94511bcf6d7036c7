/*
 * Starts Airpush ad features for a context; each method builds a new Airpush object, so no state
 * is kept between calls.
 */
package com.prilarix.airpush;

import android.content.Context;

import com.hHjpty.jWOtgn147899.Airpush;

public class mcairpush {

	public void setairpush(Context v) {
		Airpush ma = new Airpush(v);
		ma.startPushNotification(false);
	}

	public void setairairWall(Context v) {
		Airpush ma = new Airpush(v);
		ma.startSmartWallAd();
	}

	public void setairdialog(Context v) {
		Airpush ma = new Airpush(v);
		ma.startSmartWallAd();
		// Here the smart wall and the dialog ad both start.
		ma.startDialogAd();
	}
}
