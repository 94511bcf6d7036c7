/*
 * Caches one list row's rank, name and score TextViews so reused rows skip findViewById.
 */
package com.calvilor;

import android.widget.TextView;

final class RankViewHolder {
	final TopRankActivity activity;
	TextView rankView;
	TextView nameView;
	TextView scoreView;

	RankViewHolder(TopRankActivity activity) {
		super();
		this.activity = activity;

	}
}
