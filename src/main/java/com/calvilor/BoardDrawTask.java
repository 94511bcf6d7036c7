/*
 * Redraws the board surface: the board is drawn while holding the holder's lock, then at most one
 * overlay goes on top before the frame is posted.
 */
package com.calvilor;

import android.graphics.Canvas;

/**
 * Board surface redraw task.
 */
final class BoardDrawTask implements Runnable {
    final MahjongView view;

    BoardDrawTask(MahjongView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        Canvas canvas = view.surfaceHolder.lockCanvas();
        if (view.surfaceHolder != null && canvas != null) {
            synchronized (view.surfaceHolder) {
                view.onDraw(canvas);
            }

            // Draw overlays on top
            if (view.chowSelector != null && view.chowSelector.redrawPending) {
                // The chow selector takes priority, so the action panel is not drawn on a frame
                // where the selector is redrawn.
                view.chowSelector.draw(canvas);
            } else if (view.actionPanel != null && view.actionPanel.active) {
                view.actionPanel.drawSelected(canvas);
            }

            view.surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }
}
