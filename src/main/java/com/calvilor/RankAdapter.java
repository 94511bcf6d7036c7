/*
 * Feeds TopRankActivity's list from its RankClient: the row count is the client's entry count, and
 * each row shows rank, name and score. Rows are inflated once and reused through a RankViewHolder
 * kept in the view's tag; the holder last used is also stored in the activity's viewHolder field.
 */
package com.calvilor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvilor_3.R;

final class RankAdapter extends BaseAdapter {
	final TopRankActivity activity;
	private LayoutInflater inflater;

	public RankAdapter(TopRankActivity activity, Context context) {
		super();
		this.activity = activity;
		inflater = LayoutInflater.from(context);
	}

	public final int getCount() {
		return activity.rankClient.getCount();
	}

	/**
	 * The item is just the boxed position; row data come from getEntry in getView.
	 */
	public final Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A new row has its three TextViews looked up once and cached in the tag; a reused row
		// takes them from the tag instead.
		if (convertView == null) {
			view = inflater.inflate(R.layout.toprank_item, null);
			activity.viewHolder = new RankViewHolder(activity);
			activity.viewHolder.rankView = ((TextView) view
					.findViewById(R.id.textView2));
			activity.viewHolder.nameView = ((TextView) view
					.findViewById(R.id.textView4));
			activity.viewHolder.scoreView = ((TextView) view
					.findViewById(R.id.textView6));
			view.setTag(activity.viewHolder);
		}
		else {
			view = convertView;
			activity.viewHolder = (RankViewHolder) view.getTag();
		}

		RankEntry entry = activity.rankClient.getEntry(position);
		if (entry != null) {
			// rankView shows the 1-based position, nameView the name, scoreView the score. Rows
			// past the client's entries keep old text.
			activity.viewHolder.rankView
					.setText(String.valueOf(position + 1));
			activity.viewHolder.nameView.setText(entry.getName());
			activity.viewHolder.scoreView.setText(entry.getScore());
		}

		return view;
	}
}
