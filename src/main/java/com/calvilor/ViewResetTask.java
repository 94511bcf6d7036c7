package com.calvilor;

final class ViewResetTask implements Runnable {
    final MahjongView view;

    ViewResetTask(MahjongView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        MahjongView.clearSelection(this.view);
        // The state change and redraw come after clearSelection, so the frame shows whatever it changed.
        this.view.setGameState(2);
        this.view.drawFrame();
    }
}
