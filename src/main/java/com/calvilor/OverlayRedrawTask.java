package com.calvilor;

/** Redraw task for the tile selection overlay */
final class OverlayRedrawTask implements Runnable {
    final TileSelectionOverlay owner;

    OverlayRedrawTask(TileSelectionOverlay overlay) {
        this.owner = overlay;
    }

    @Override
    public final void run() {
        // Runs redraw on whatever thread the task is posted to, here the overlay's handler.
        this.owner.redraw();
    }
}
