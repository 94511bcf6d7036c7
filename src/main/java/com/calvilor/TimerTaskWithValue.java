package com.calvilor;

import java.util.TimerTask;

/**
 * Timer task that passes its value to the view when it runs.
 */
final class TimerTaskWithValue extends TimerTask {
    final MahjongView view;
    public int timerIndex;

    public TimerTaskWithValue(MahjongView view, int timerIndex) {
        super();
        this.view = view;
        this.timerIndex = timerIndex;
    }

    @Override
    public final void run() {
        // Runs on the Timer's background thread, not the UI thread, and passes timerIndex through
        // unchanged.
        MahjongView.tickTimer(this.view, this.timerIndex);
    }
}
