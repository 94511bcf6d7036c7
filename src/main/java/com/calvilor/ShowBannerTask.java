package com.calvilor;

import android.view.View;

/**
 * Makes the banner visible, if there is one.
 */
final class ShowBannerTask implements Runnable {
    final MahjongParadise activity;

    ShowBannerTask(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void run() {
        // The banner may be absent, so a null bannerAd is skipped.
        if (this.activity.bannerAd != null) {
            this.activity.bannerAd.setVisibility(View.VISIBLE);
        }
    }
}
