package com.calvilor;

import java.util.TimerTask;

/**
 * Timer task that passes its value to the view when it runs.
 */
final class TimerTaskWithValue extends TimerTask {
    final MahjongView view;
    public int delay;

    public TimerTaskWithValue(MahjongView view, int delay) {
        super();
        this.view = view;
        this.delay = delay;
    }

    @Override
    public final void run() {
        // Runs on the Timer's background thread, not the UI thread, and passes delay through
        // unchanged.
        MahjongView.tickTimer(this.view, this.delay);
    }
}
