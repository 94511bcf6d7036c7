/*
 * Runnable wrapper around a single activity call, so the call can be posted or run later; each run
 * passes false to showWelcomeScreen.
 */
package com.calvilor;

/**
 * Calls showWelcomeScreen(false) on the activity.
 */
final class DisableFlagTask implements Runnable {
    final MahjongParadise activity;

    DisableFlagTask(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.showWelcomeScreen(false);
    }
}
