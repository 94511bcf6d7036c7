// Stand-in for the Apperhand SDK's AndroidSDKProvider: initSDK only records the context it was given.
package com.apperhand.device.android;

import android.content.Context;

public final class AndroidSDKProvider {
    public static Context initContext;
    public static int initCount;

    private AndroidSDKProvider() {
    }

    public static void initSDK(Context context) {
        initContext = context;
        initCount++;
    }
}
