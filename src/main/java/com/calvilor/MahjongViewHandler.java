package com.calvilor;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that runs the view's computer turn.
 */
final class MahjongViewHandler extends Handler {
    private final MahjongView view;

    MahjongViewHandler(MahjongView view) {
        this.view = view;
    }

    /**
     * Schedule the next computer turn after 300 ms, replacing any pending one.
     */
    public final void scheduleTurn() {
        // Removing pending message 0 keeps at most one computer turn queued, and each call pushes
        // that turn 300 ms later.
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), 300L);
    }

    /**
     * Message handler for computer turn execution.
     */
    @Override
    public final void handleMessage(Message msg) {
        // Every message runs a computer turn, whatever its what value.
        view.runComputerTurn();
    }
}
