/*
 * Drives MyAdView's frame timer: each delivered message calls advanceFrame, which schedules the
 * next tick, so the loop keeps itself going.
 */
package com.calvilor;

import android.os.Handler;
import android.os.Message;

final class AnimationHandler extends Handler {
	final MyAdView view;

	AnimationHandler(MyAdView view) {
		super();
		this.view = view;

	}

	public final void scheduleTick(long delay) {
		// Dropping any queued tick first keeps at most one pending, so a second call only moves
		// the deadline.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delay);
	}

	public final void handleMessage(Message msg) {
		this.view.advanceFrame();
	}
}
