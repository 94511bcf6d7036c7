package com.calvilor;

import android.app.Dialog;
import android.view.View;

/**
 * Only dismisses; the counters stay, so the next call prompts again.
 */
final class RateLaterListener implements View.OnClickListener {
	private final Dialog dialog;

	RateLaterListener(Dialog param) {
		super();
		this.dialog = param;
	}

	public final void onClick(View param) {
		dialog.dismiss();
	}
}
