/*
 * Single entry point that initializes the device ad SDK through AndroidSDKProvider with the given
 * context.
 */
package com.prilarix.starapp;

import android.content.Context;

import com.apperhand.device.android.AndroidSDKProvider;
import com.startapp.android.publish.model.AdPreferences;

public class mcstarapp {
	
	public void setStarapp(Context v) {
		//  Initialize the SDK
		AndroidSDKProvider.initSDK(v);
		AdPreferences adPrefs = new AdPreferences();
	}
	
}
