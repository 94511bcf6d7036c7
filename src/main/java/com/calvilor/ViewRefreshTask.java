package com.calvilor;

/**
 * View refresh task.
 * Calls drawFrame() on the parent view.
 */
final class ViewRefreshTask implements Runnable {
    final MahjongView view;

    ViewRefreshTask(MahjongView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        // Wraps drawFrame as a Runnable so it can be posted to a handler.
        this.view.drawFrame();
    }
}
