/*
 * Finishes TopRankActivity's load on the UI side: RankLoader posts message 0 after fetchTop
 * returns, and this handler sets the title, shows either the list or an error text, and installs a
 * fresh RankAdapter. It reads topNumber, fetchResult and rankClient, which the loader sets before
 * sending.
 */
package com.calvilor;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvilor_3.R;

final class RankHandler extends Handler {
	final TopRankActivity activity;

	RankHandler(TopRankActivity activity) {
		super();
		this.activity = activity;

	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 0: {

				// The title is the top string, a space and topNumber.
				activity.setTitle(activity.getString(R.string.top) + " "
						+ activity.topNumber);
				TextView emptyView = (TextView) activity
						.findViewById(R.id.empty);
				int count = activity.rankClient.getCount();
				// With entries the empty view is hidden; without, the column headers are hidden
				// and the empty view explains why.
				if (count > 0) {
					emptyView.setVisibility(View.GONE);
				}
				else {
					TextView nameText = (TextView) activity
							.findViewById(R.id.textView_name);
					TextView rankText = (TextView) activity
							.findViewById(R.id.textView_rank);
					TextView scoreText = (TextView) activity
							.findViewById(R.id.textView_score);
					int gone = View.GONE;
					nameText.setVisibility(gone);
					rankText.setVisibility(gone);
					scoreText.setVisibility(gone);
					String description = "";
					// Fetch results: -3 no connection, -2 timeout, 0 server failure, 1 empty
					// ranking. Any other result leaves the text blank.
					if (activity.fetchResult == -3) {
						description = activity
								.getString(R.string.err_connection_fail);
					}
					else if (activity.fetchResult == 0) {
						description = activity
								.getString(R.string.err_server_result_fail);
					}
					else if (activity.fetchResult == -2) {
						description = activity.getString(R.string.err_time_out);
					}
					else if (activity.fetchResult == 1) {
						description = activity
								.getString(R.string.err_empty_rank);
					}

					emptyView.setText(description);
				}
				// The adapter is installed even when empty, so the list shows nothing and the
				// empty view carries the message.
				activity.adapter = new RankAdapter(activity, activity);
				activity.setListAdapter(activity.adapter);
				activity.listLayout.setVisibility(View.VISIBLE);
				LinearLayout layout = (LinearLayout) activity
						.findViewById(R.id.linearLayout3);
				// linearLayout3 is hidden once loading ends, while listLayout, hidden in onCreate,
				// was just made visible.
				layout.setVisibility(View.GONE);
			}
				break;
			default:
		}
	}
}
