/*
 * Screen listing the top scores. onCreate hides the list and starts a RankLoader thread once; when
 * it finishes, RankHandler fills the list through RankAdapter. The package-visible fields are
 * shared state read and written by those three classes.
 */
package com.calvilor;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.calvilor_3.R;

public class TopRankActivity extends ListActivity {

	int topNumber, fetchResult;
	RankAdapter adapter = null;
	RankViewHolder viewHolder = null;
	RankClient rankClient = null;
	private Thread loaderThread = null;
	/**
	 * Created in the constructor, so its messages run on the thread that built the activity, where
	 * views may change.
	 */
	Handler uiHandler;
	final private int defaultResult = 0;
	LinearLayout listLayout;

	public TopRankActivity() {
		uiHandler = new RankHandler(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.toprank);
		listLayout = (LinearLayout) findViewById(R.id.linearLayout_view);
		listLayout.setVisibility(View.GONE);

		if (loaderThread == null) {
			loaderThread = new Thread(new RankLoader(this));
			loaderThread.start();
			
		}
	}

	protected void onDestroy() {
		if (rankClient != null)
			rankClient.clear();
		viewHolder = null;
		adapter = null;
		// An unfinished loader is interrupted and dropped when the screen closes.
		if (loaderThread != null) {
			if (loaderThread.isAlive())
				loaderThread.interrupt();
			loaderThread = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();

	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}
}
