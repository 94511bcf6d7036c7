package com.calvilor;

final class ViewResetTask implements Runnable {
    final MahjongView view;

    ViewResetTask(MahjongView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        MahjongView.access$1100(this.view);
        // Sound and redraw come after access$1100, so the frame shows whatever it changed.
        this.view.playSound(2);
        this.view.drawFrame();
    }
}
