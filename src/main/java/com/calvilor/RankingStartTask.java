/*
 * Each run spawns a new thread for a RankingUploadTask, which reaches the activity through this
 * object's activity field.
 */
package com.calvilor;

/**
 * Starts RankingUploadTask on a background thread.
 */
final class RankingStartTask implements Runnable {
    final MahjongParadise activity;

    RankingStartTask(MahjongParadise activity) {
        this.activity = activity;
    }

    public final void run() {
        new Thread(new RankingUploadTask(this)).start();
    }
}
