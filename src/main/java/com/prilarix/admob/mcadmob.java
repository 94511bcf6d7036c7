/*
 * Builds an IAB-size AdMob banner, wraps it in a new RelativeLayout with wrap-content params and
 * two layout rules, and starts loading an ad; the caller then adds getmly() to its own screen.
 */
package com.prilarix.admob;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class mcadmob {
	private RelativeLayout mainLayout;
	private RelativeLayout.LayoutParams lp;
   //Constructor
	public mcadmob() {
	}
	
	public void setadmob(Context v,String keyid,int verb, int verbR) {
		// v must be an Activity, since the cast throws otherwise.
		AdView adView = new AdView((Activity)v, AdSize.IAB_BANNER, keyid);
		mainLayout = new RelativeLayout(v);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// verb and verbR are RelativeLayout rule constants applied to the banner.
		lp.addRule(verbR);
		lp.addRule(verb);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		mainLayout.addView(adView, lp);

	}

	/**
	 * Both getters return null before setadmob is called.
	 */
	public RelativeLayout getmly() {
		return mainLayout;
	}
	public RelativeLayout.LayoutParams getlp() {
		return lp;
	}
}
