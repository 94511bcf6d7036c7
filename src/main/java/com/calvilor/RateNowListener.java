/*
 * Click handler for a rate prompt's button: starts an ACTION_VIEW of the market details page built
 * from RateDialog.packageName with the stored context, then dismisses the stored dialog.
 */
package com.calvilor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's market page, then dismisses the prompt.
 */
final class RateNowListener implements View.OnClickListener {
	private final Context context;
	private final Dialog dialog;

	RateNowListener(Context context, Dialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + RateDialog.packageName)));
		dialog.dismiss();
	}
}
