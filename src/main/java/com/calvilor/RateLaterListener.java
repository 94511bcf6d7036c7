/*
 * Closes the rating dialog without touching preferences, so the prompt can come back on a later
 * call.
 */
package com.calvilor;

import android.app.Dialog;
import android.view.View;

final class RateLaterListener implements View.OnClickListener {
	private final Dialog dialog;

	RateLaterListener(Dialog dialog) {
		super();
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		dialog.dismiss();
	}
}
