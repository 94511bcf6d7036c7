/*
 * Background job for TopRankActivity: reads the requested count and package from the intent,
 * builds a RankClient, runs the blocking fetchTop, and then posts message 0 so RankHandler updates
 * the views.
 */
package com.calvilor;

import android.os.Bundle;

final class RankLoader implements Runnable {
	final TopRankActivity activity;

	RankLoader(TopRankActivity activity) {
		super();
		this.activity = activity;

	}

	public final void run() {
		Bundle bundle = (activity.getIntent()).getExtras();

		activity.topNumber = bundle.getInt("Top number");
		String packageName = bundle.getString("package");
		bundle.clear();
		activity.rankClient = new RankClient(activity);
		// A blank package extra keeps the activity's own package name.
		if (!packageName.trim().equals("")) {
			activity.rankClient.setPackageName(packageName);
		}

		activity.fetchResult = activity.rankClient.fetchTop(activity.topNumber);
		activity.uiHandler.sendEmptyMessage(0);
	}
}
