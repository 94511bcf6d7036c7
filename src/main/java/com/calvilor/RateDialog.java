/*
 * Asks the player to rate the app once usage passes a threshold. Each call while the dontshowagain
 * flag is unset adds one to a launch count in the apprater preferences and records the
 * first-launch time if none is stored. When both limits are met, it builds a dialog with rate-now,
 * later and never buttons. The shared editor is committed at the end and is also handed to the
 * never button's listener.
 */
package com.calvilor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvilor_3.R;

public final class RateDialog {

	private static String appName = "SAMPLE GAME";
	static String packageName = "com.example.android.game";

	public static void showRateDialog(Context context) {
		SharedPreferences prefs = context
				.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (!prefs.getBoolean("dontshowagain", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			// The static fields are refreshed on each call from the current context.
			appName = context.getResources().getString(R.string.app_name);
			packageName = context.getPackageName();
			// Example: the seventh call on the fourth day after the first gives count 7, past
			// three days, so the dialog shows; every later call shows it again while the flag
			// stays unset.
			long launch_count = prefs.getLong("launch_count", 0L) + 1L;
			editor.putLong("launch_count", launch_count);

			Long date_firstLaunch = Long.valueOf(prefs.getLong("date_firstlaunch", 0L));
			// Zero means no first launch is stored yet, so now is saved.
			if (date_firstLaunch.longValue() == 0L) {
				date_firstLaunch = Long
						.valueOf(System.currentTimeMillis());
				editor.putLong("date_firstlaunch", date_firstLaunch.longValue());
			}

			// Ask after 7 launches and at least 3 days since the first launch
			if ((launch_count >= 7L)
					&& (System.currentTimeMillis() >= date_firstLaunch
							.longValue() + 259200000L)) {
				Dialog dialog = new Dialog(context);
				String rateTitle = context.getResources().getString(
						R.string.rate)
						+ appName;
				dialog.setTitle(rateTitle);

				LinearLayout ll = new LinearLayout(context);
				// Vertical, stacking the text and buttons.
				ll.setOrientation(LinearLayout.VERTICAL);

				TextView tv = new TextView(context);
				tv.setText(context.getResources().getString(R.string.rate_msg_1) + appName + context.getResources().getString(R.string.rate_msg_2));
				
				// Text width is fixed at 240 pixels.
				tv.setWidth(240);
				tv.setPadding(4, 0, 4, 10);
				ll.addView(tv);

				Button b1 = new Button(context);
				b1.setText(context.getResources().getString(R.string.rate_now));
				b1.setOnClickListener(new RateNowListener(context, dialog));
				ll.addView(b1);

				Button b2 = new Button(context);
				b2.setText(context.getResources().getString(R.string.rate_later));
				b2.setOnClickListener(new RateLaterListener(dialog));
				ll.addView(b2);

				Button b3 = new Button(context);
				b3.setText(context.getResources().getString(R.string.rate_none));
				b3.setOnClickListener(new DontShowAgainListener(editor, dialog));
				ll.addView(b3);

				dialog.setContentView(ll);
				dialog.show();
			}
			// Committing after the dialog is built saves the count and first-launch time whether
			// or not the dialog shows.
			editor.commit();
		}
	}
}
