package com.calvilor;

/**
 * Delayed start task.
 * Runs SplashDelayTask on a background thread.
 */
final class DelayedStartTask implements Runnable {
    final MahjongParadise activity;

    DelayedStartTask(MahjongParadise activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A new thread keeps SplashDelayTask's three-second sleep off the caller's thread.
        new Thread(new SplashDelayTask(this)).start();
    }
}
