package com.calvilor;

/**
 * Sleeps three seconds on a background thread, then posts adShowTask.
 */
final class SplashDelayTask implements Runnable {
    final DelayedStartTask parent;

    SplashDelayTask(DelayedStartTask parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            // An interrupt only shortens the wait; adShowTask is still posted.
            e.printStackTrace();
        }
        // Posting runs adShowTask on the activity handler's thread, not on this background thread.
        this.parent.activity.handler.post(this.parent.activity.adShowTask);
    }
}
