package com.calvilor;

/**
 * Dice rolling animation task.
 */
final class DiceRollTask implements Runnable {
    private final MahjongView view;

    DiceRollTask(MahjongView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.drawRoundInfo();
        // diceRolling stays true through the roll and the setup calls, and is cleared only just
        // before resetTask is posted.
        this.view.diceRolling = true;

        // diceBase is 0 to 5, and each die is (diceBase + 0..999) mod 6, so every value stays in 0 to
        // 5.
        int diceBase = (int) (System.currentTimeMillis() % 6L);
        for (int i = 0; i < 10; i++) {
            this.view.soundPlayer.playSound(8);

            for (int j = 0; j < 3; j++) {
                this.view.diceValues[j] = (diceBase + MahjongView.random.nextInt(1000)) % 6;
            }

            this.view.handler.post(this.view.drawTask);

            try {
                // Ten frames of 200 ms take about two seconds, so this task must run on a
                // background thread.
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Three values of 0 to 5 plus 3 give 3 to 18, like three six-sided dice. For example, 2, 4
        // and 5 give 14.
        this.view.diceTotal = this.view.diceValues[0] + this.view.diceValues[1] + this.view.diceValues[2] + 3;
        MahjongView.dealNewRound(this.view);

        this.view.cursorX = this.view.boardRect.left;
        this.view.cursorY = this.view.boardRect.top;

        this.view.refreshSeats();

        this.view.autoPlay[1] = false;
        this.view.autoPlay[0] = false;

        this.view.diceRolling = false;
        this.view.handler.post(this.view.resetTask);
    }
}
