package com.calvilor;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// SurfaceView that holds and updates the mahjong table state.
public class MahjongView extends SurfaceView implements SurfaceHolder.Callback {
    public static int boardWidth = 240;
    public static int boardHeight2 = 250;
    public static int tileWidth = 18;
    public static int tileHeight = 36;
    public static int handLength = 13;
    public static int rankCount = 9;
    public static int BottomGap = 8;
    public static int ButtonHeight = 38;
    private int bonusCount;
    boolean canDiscard;
    int dealerSeat;
    int currentSeat;
    private int chowCount;
    int lastDiscardIndex;
    int lastTile;
    TileSelectionOverlay actionPanel;
    SoundPlayer soundPlayer;
    private boolean checkFailed;
    private boolean pairTaken;
    private boolean canKong;
    private boolean hasWait;
    boolean handSorted;
    int claimCount;
    private int callType;
    boolean flagSet;
    private int[] scoreTable;
    private int baseScore;
    private int fanCount2;
    private int fallbackTile;
    int drawCount;
    byte[][] handTiles2;
    byte[][] tileStates;
    int[] tileCounts;
    boolean canDiscard2;
    boolean needsRedraw;
    boolean canKong2;
    boolean canPong2;
    boolean canChow;
    boolean busy;
    boolean canSelfPick;
    boolean canHu;
    private int[] handCounts2;
    private int[] tileCounts2;
    int handSize;
    int lastDiscard;
    int discardCount;
    int eatTimer;
    int pointerStep;
    private int scoreTotal;
    private int[] fanFlags;
    boolean drawing;
    boolean animating2;
    boolean discardLocked;
    int roundIndex;
    boolean dealing;
    protected int gameState = 1;
    private boolean lockInput = false;
    int[] timeLimits;
    boolean timerStopped;
    final Handler handler;
    final Runnable redrawTask;

    // Advances the turn timer of the given seat and acts for it once its time limit is reached.
    static void tickTimer(MahjongView view, int seat) {
        // While timerStopped is set, no counter advances. Each seat has its own counter:
        // discardCount for seat 0, eatTimer for seat 1 and pointerStep for seat 2. Any other seat
        // value does nothing.
        if (!view.timerStopped) {
            if (seat == 0) {
                view.discardCount++;
                // Using >= still fires when the limit for roundIndex is below a count already
                // reached.
                if (view.discardCount >= view.timeLimits[view.roundIndex]) {
                    view.handleTimeout(0);
                    view.discardCount = 0;
                    int lastIndex = view.handSize - 1;
                    int freeSlot = 0;
                    // Finds the first slot in row 1 of tileStates that holds 0; setting slot to 24
                    // ends the loop. With no such slot, freeSlot stays 0.
                    for (int slot = 0; slot < 24; slot++) {
                        if (view.tileStates[1][slot] == 0) {
                            freeSlot = slot;
                            slot = 24;
                        }
                    }
                    view.discardLocked = false;
                    // The tile is read before its slot is set to -1. For example, handSize 14 with
                    // free slot 2 takes index 15. Because the value indexes tileCounts, a -1 here
                    // would throw.
                    view.lastTile = view.handTiles2[1][lastIndex + freeSlot];
                    view.tileCounts[view.lastTile]++;
                    view.drawCount++;
                    view.handTiles2[1][lastIndex + freeSlot] = -1;
                    view.tileStates[1][lastIndex + freeSlot] = 4;
                    view.handSize--;
                    view.refreshHand(1);
                    view.soundPlayer.play(2);
                    view.handSorted = false;
                    view.lastDiscard = -1;
                    view.updateSeat(1);
                    view.needsRedraw = true;
                    view.handler.post(view.redrawTask);
                    // All claim options are cleared and the turn passes to seat 0 before the
                    // pause.
                    view.canHu = false;
                    view.canSelfPick = false;
                    view.canChow = false;
                    view.busy = false;
                    view.canPong2 = false;
                    view.canKong2 = false;
                    view.clearActions();
                    view.lastDiscardIndex = 1;
                    view.currentSeat = 0;
                    view.canDiscard2 = false;
                    view.canDiscard = false;
                    // The call returns right after pause(200), so the seat 1 and 2 branches never
                    // run in the same tick.
                    pause(200);
                    return;
                }
            } else if (seat == 1) {
                view.eatTimer++;
                if (view.eatTimer >= view.timeLimits[view.roundIndex]) {
                    view.handleTimeout(1);
                    view.eatTimer = 0;
                    // The action panel is closed before the seat plays on its own.
                    view.actionPanel.setActive(false);
                    view.autoPlaySeatOne();
                }
            } else if (seat == 2) {
                view.pointerStep++;
                if (view.pointerStep >= view.timeLimits[view.roundIndex]) {
                    view.handleTimeout(2);
                    view.pointerStep = 0;
                    view.actionPanel.setActive(false);
                    view.autoPlaySeatTwo();
                }
            }
        }
    }

    private void scoreHand(boolean isExposed) {
        evaluateHand(isExposed);
        if (this.callType != 0) {
            // Drop fan flags that are already implied by a stronger one.
            if ((this.fanFlags[0] & 0x8000) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xffed;
                this.fanFlags[5] = this.fanFlags[5] & 0xefff;
            } else if ((this.fanFlags[0] & 0x4000) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xffed;
                this.fanFlags[5] = this.fanFlags[5] & 0xefff;
            } else if ((this.fanFlags[0] & 0x2000) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xfffd;
            }
            // Only the first matching branch runs. The highest of these word 0 bits clears its
            // flags, or, when none is set, bit 0x8000 of word 1 does. A mask clears the bits that
            // are zero in it; for example, 0xffed clears 0x10 and 0x2.
            if ((this.fanFlags[0] & 0x1000) != 0) {
                this.fanFlags[1] = this.fanFlags[1] & 0xfffe;
                this.fanFlags[4] = this.fanFlags[4] & 0xfed0;
            } else if ((this.fanFlags[0] & 0x800) != 0) {
                this.fanFlags[2] = this.fanFlags[2] & 0xffbf;
                this.fanFlags[3] = this.fanFlags[3] & 0xf7fe;
                this.fanFlags[4] = this.fanFlags[4] & 0xbfff;
            } else if ((this.fanFlags[0] & 0x400) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xfeff;
                this.fanFlags[4] = this.fanFlags[4] & 0x7fff;
            } else if ((this.fanFlags[0] & 0x200) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xffaf;
                this.fanFlags[4] = this.fanFlags[4] & 0xfffb;
            } else if ((this.fanFlags[0] & 0x100) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xfbff;
                this.fanFlags[4] = this.fanFlags[4] & 0xfbff;
            } else if ((this.fanFlags[0] & 0x80) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xfbff;
                this.fanFlags[4] = this.fanFlags[4] & 0xffdf;
            } else if ((this.fanFlags[0] & 0x20) != 0) {
                this.fanFlags[1] = this.fanFlags[1] & 0xfffe;
                this.fanFlags[3] = this.fanFlags[3] & 0xfbff;
                this.fanFlags[3] = this.fanFlags[3] & 0xffef;
                this.fanFlags[4] = this.fanFlags[4] & 0xdf78;
            } else if ((this.fanFlags[0] & 0x10) != 0) {
                this.fanFlags[2] = this.fanFlags[2] & 0xffbf;
            } else if ((this.fanFlags[0] & 0x10) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xfeff;
                this.fanFlags[4] = this.fanFlags[4] & 0x7fff;
            } else if ((this.fanFlags[0] & 4) != 0) {
                this.fanFlags[2] = this.fanFlags[2] & 0x7fff;
                this.fanFlags[3] = this.fanFlags[3] & 0xfbff;
                this.fanFlags[4] = this.fanFlags[4] & 0xffed;
            } else if ((this.fanFlags[0] & 2) != 0) {
                this.fanFlags[1] = this.fanFlags[1] & 0xfffe;
                this.fanFlags[3] = this.fanFlags[3] & 0xfbff;
                this.fanFlags[4] = this.fanFlags[4] & 0xfffe;
            } else if ((this.fanFlags[1] & 0x8000) != 0) {
                this.fanFlags[2] = this.fanFlags[2] & 0xf7fe;
                this.fanFlags[3] = this.fanFlags[3] & 0xf7ff;
                this.fanFlags[4] = this.fanFlags[4] & 0xfdde;
            }
            // From here each test is independent and runs in order, so a flag cleared by an
            // earlier test no longer triggers its own clearing.
            if ((this.fanFlags[1] & 0x4000) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xf7ff;
            }
            if ((this.fanFlags[1] & 0x2000) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xf7fd;
            }
            if ((this.fanFlags[1] & 0x1000) != 0) {
                this.fanFlags[1] = this.fanFlags[1] & 0xfffe;
                this.fanFlags[4] = this.fanFlags[4] & 0xdfee;
            }
            if ((this.fanFlags[1] & 0x800) != 0) {
                this.fanFlags[1] = this.fanFlags[1] & 0xffdf;
                this.fanFlags[4] = this.fanFlags[4] & 0xcf7f;
            }
            if ((this.fanFlags[1] & 0x400) != 0) {
                this.fanFlags[1] = this.fanFlags[1] & 0xffbf;
                this.fanFlags[3] = this.fanFlags[3] & 0xf7ff;
            }
            if ((this.fanFlags[1] & 0x200) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xdfff;
            }
            if ((this.fanFlags[1] & 0x100) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xf7ff;
                this.fanFlags[4] = this.fanFlags[4] & 0xfddf;
            }
            if ((this.fanFlags[5] & 8) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xffef;
                this.fanFlags[4] = this.fanFlags[4] & 0xff7b;
            }
            // If bits 0x40 and 0x20 of word 1 are both set, this test runs first and clears 0x20,
            // so only 0x40 survives.
            if ((this.fanFlags[1] & 0x40) != 0) {
                this.fanFlags[1] = this.fanFlags[1] & 0xffdf;
                this.fanFlags[4] = this.fanFlags[4] & 0xff7f;
            }
            if ((this.fanFlags[1] & 0x20) != 0) {
                this.fanFlags[1] = this.fanFlags[1] & 0xffbf;
                this.fanFlags[4] = this.fanFlags[4] & 0xff7f;
            }
            if ((this.fanFlags[1] & 0x10) != 0) {
                this.fanFlags[3] = this.fanFlags[3] & 0xf7ff;
                this.fanFlags[4] = this.fanFlags[4] & 0xfbfe;
            }
            if ((this.fanFlags[1] & 0xf) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xfffe;
            }
            if ((this.fanFlags[2] & 0x8000) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xffed;
            }
            if ((this.fanFlags[2] & 0x4000) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xdfae;
            }
            if ((this.fanFlags[2] & 0x400) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xfbff;
            }
            if ((this.fanFlags[2] & 0x100) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xfffe;
            }
            if ((this.fanFlags[2] & 0x80) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xfffe;
            }
            if ((this.fanFlags[2] & 8) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xffbf;
            }
            if ((this.fanFlags[2] & 1) != 0) {
                this.fanFlags[5] = this.fanFlags[5] & 0xefff;
            }
            if ((this.fanFlags[3] & 0x4000) != 0) {
                this.fanFlags[5] = this.fanFlags[5] & 0xefff;
            }
            if ((this.fanFlags[3] & 0x20) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xfffb;
            }
            if ((this.fanFlags[4] & 0x2000) != 0) {
                this.fanFlags[4] = this.fanFlags[4] & 0xffdf;
            }
            // Bits 0x400, 0x800 and 0x1000 of word 5 are left out of this test. A hand with only
            // those bits, or none at all, gets bit 0x2000 of word 3, which scores scoreTable[49].
            if (this.fanFlags[0] == 0 && this.fanFlags[1] == 0 && this.fanFlags[2] == 0 && this.fanFlags[3] == 0 && this.fanFlags[4] == 0 && (this.fanFlags[5] & 0xe3ff) == 0) {
                this.fanFlags[3] = this.fanFlags[3] | 0x2000;
            }
            // Each flag word covers a run of scoreTable entries, highest bit first.
            int tableIndex;
            int fanPoints;
            // Word 0 scores entries 0 to 14 from bits 0x8000 down to 0x2, so its bit 0x1 is never
            // scored. Words 1 to 4 take 16 entries each and start at entries 15, 31, 47 and 63.
            // Both branches of every word must leave tableIndex at the next word's start, so
            // changing one run length means changing its loop bound and its skip value together.
            if (this.fanFlags[0] > 0) {
                int flagValue = this.fanFlags[0];
                int bitMask = 32768;
                fanPoints = 0;
                for (tableIndex = 0; tableIndex <= 14; tableIndex++) {
                    if ((flagValue & bitMask) != 0) {
                        fanPoints += this.scoreTable[tableIndex];
                    }
                    bitMask >>= 1;
                }
            } else {
                tableIndex = 15;
                fanPoints = 0;
            }
            if (this.fanFlags[1] > 0) {
                int flagValue = this.fanFlags[1];
                int bitMask = 32768;
                for (; tableIndex <= 30; tableIndex++) {
                    if ((flagValue & bitMask) != 0) {
                        fanPoints += this.scoreTable[tableIndex];
                    }
                    bitMask >>= 1;
                }
            } else {
                tableIndex = 31;
            }
            if (this.fanFlags[2] > 0) {
                int flagValue = this.fanFlags[2];
                int bitMask = 32768;
                for (; tableIndex <= 46; tableIndex++) {
                    if ((flagValue & bitMask) != 0) {
                        fanPoints += this.scoreTable[tableIndex];
                    }
                    bitMask >>= 1;
                }
            } else {
                tableIndex = 47;
            }
            if (this.fanFlags[3] > 0) {
                int flagValue = this.fanFlags[3];
                int bitMask = 32768;
                for (; tableIndex <= 62; tableIndex++) {
                    if ((flagValue & bitMask) != 0) {
                        fanPoints += this.scoreTable[tableIndex];
                    }
                    bitMask >>= 1;
                }
            } else {
                tableIndex = 63;
            }
            if (this.fanFlags[4] > 0) {
                int flagValue = this.fanFlags[4];
                int bitMask = 32768;
                for (; tableIndex <= 78; tableIndex++) {
                    if ((flagValue & bitMask) != 0) {
                        fanPoints += this.scoreTable[tableIndex];
                    }
                    bitMask >>= 1;
                }
            } else {
                tableIndex = 79;
            }
            if (this.fanFlags[5] > 0) {
                int flagValue = this.fanFlags[5];
                int bitMask = 32768;
                // Word 5 covers only entries 79 to 84, bits 0x8000 down to 0x400, so its bit 0x400
                // scores entry 84.
                for (; tableIndex < 85; tableIndex++) {
                    if ((flagValue & bitMask) != 0) {
                        fanPoints += this.scoreTable[tableIndex];
                    }
                    bitMask >>= 1;
                }
            }
            if ((this.fanFlags[5] & 8) != 0) {
                fanPoints += this.scoreTable[91];
            }
            if ((this.fanFlags[5] & 0x400) != 0) {
                // With bit 0x400 of word 5 set, each bonus beyond two adds a point, so bonusCount
                // 4 adds 2. Otherwise, only when chowCount equals dealerSeat, each bonus beyond
                // one counts, so bonusCount 3 adds 2.
                if (this.bonusCount > 2) {
                    fanPoints += this.bonusCount - 2;
                }
            } else if (this.chowCount == this.dealerSeat && this.bonusCount > 1) {
                fanPoints += this.bonusCount - 1;
            }

            this.fanCount2 = fanPoints;
            // For example, 6 fan points at baseScore 2 give a scoreTotal of 12.
            this.scoreTotal = fanPoints * this.baseScore;
            drawPlayerTiles(this.currentSeat, true, true, false, -1, -1);
            this.drawing = true;
            this.animating2 = false;
        } else {
            this.drawing = false;
            this.animating2 = false;
            this.flagSet = false;
            this.chowCount = -1;
        }
        // Input is unlocked on both paths.
        this.lockInput = false;
    }

    /**
     * Splits handCounts2[0..8] into runs of adjacent non-empty counts and checks each run on its
     * own; the first failure stops the scan. checkFailed and pairTaken are not reset here, so the
     * caller must clear them, and a pair taken in an earlier call blocks another. For example,
     * counts 1,1,1,0,2 give a run over 0..2 holding 3 tiles, tested with canFormSequence, and a
     * run at 4 holding 2 tiles, which must supply the pair.
     */
    private void checkWaits(boolean isExposed, int lastGroupTile) {
        int startIdx = 0;
        int totalCount = 0;
        for (int i = 0; i <= 8 && !this.checkFailed; i++) {
            // A run ends at the first empty count after it, or at index 8 when that count is
            // non-empty.
            if ((this.handCounts2[i] == 0 && totalCount > 0) || (i == 8 && this.handCounts2[i] > 0)) {
                if (this.handCounts2[i] > 0) {
                    if (totalCount == 0) {
                        startIdx = i;
                    }
                    totalCount += this.handCounts2[i];
                    // Taking index 8 into the run and stepping i to 9 keeps i - 1 as the run's
                    // last index; the loop's own increment then ends the scan.
                    i++;
                }
                int rem = totalCount % 3;
                // A run with remainder 2 must hold the only pair. It fails if a pair was already
                // taken, and canFormSets must both succeed and leave pairTaken set.
                if (rem == 2) {
                    if (this.pairTaken) {
                        this.checkFailed = true;
                    } else if (!canFormSets(startIdx, i - 1, isExposed, lastGroupTile)) {
                        this.checkFailed = true;
                    } else if (!this.pairTaken) {
                        this.checkFailed = true;
                    }
                } else if (rem != 0 || !canFormSequence(startIdx, i - 1, isExposed, lastGroupTile)) {
                    this.checkFailed = true;
                }
                totalCount = 0;
            } else if (this.handCounts2[i] > 0) {
                if (totalCount == 0) {
                    startIdx = i;
                }
                totalCount += this.handCounts2[i];
            }
        }
    }

    /**
     * Works out how the checked tile fits its suit for seat n, then takes one outcome: placeTile
     * when usePair ends true, otherwise rearrangeSeat when canKong is set, otherwise hasWait when
     * n is the current seat. It returns usePair.
     */
    private boolean isHandComplete(int n, byte currentTile, boolean isExposed) {
        int[] tileCount = new int[9];
        // Both flags are cleared first so a result from an earlier call never carries into this
        // one.
        this.canKong = false;
        this.hasWait = false;
        int checkTile = isExposed ? this.fallbackTile : this.lastTile;
        int suitIndex;
        int fanFlag;
        boolean usePair;
        // Tiles up to 6 lie outside the three nine-tile suits and go straight to usePair. Suits
        // start at 7, 16 and 25; for example, tile 19 has suitStart 16 and suitIndex 3.
        if (checkTile > 6) {
            int suitStart;
            if (checkTile <= 15) {
                suitStart = 7;
            } else if (checkTile <= 24) {
                suitStart = 16;
            } else {
                suitStart = 25;
            }
            suitIndex = checkTile - suitStart;
            // tileCount is a fresh local copy, so the run removal below never changes tileCounts2.
            for (int i = 0; i < 9; i++) {
                tileCount[i] = this.tileCounts2[suitStart + i];
            }
            // An exposed check with claimCount 2 skips all neighbour tests.
            if (isExposed && this.claimCount == 2) {
                fanFlag = 0;
                usePair = true;
            } else if (suitIndex == 0) {
                if (tileCount[1] == 0 || tileCount[2] == 0) {
                    fanFlag = 0;
                    usePair = true;
                } else if (tileCount[1] < 4 || tileCount[2] < 4) {
                    if (tileCount[3] == 0) {
                        if (tileCount[1] >= 2 && tileCount[2] >= 2) {
                            fanFlag = 0;
                            usePair = true;
                        } else {
                            this.canKong = true;
                            fanFlag = 0;
                            usePair = false;
                        }
                    } else {
                        fanFlag = 1;
                        usePair = false;
                    }
                } else {
                    fanFlag = 0;
                    usePair = false;
                }
            } else if (suitIndex == 1) {
                if (tileCount[2] == 0 || tileCount[0] == 0 && tileCount[3] == 0) {
                    fanFlag = 0;
                    usePair = true;
                } else if (tileCount[3] == 0) {
                    if (tileCount[0] < 2 || tileCount[2] < 2) {
                        this.canKong = true;
                        fanFlag = 0;
                        usePair = false;
                    } else if (tileCount[0] < 4 || tileCount[2] < 4) {
                        fanFlag = 0;
                        usePair = true;
                    } else {
                        fanFlag = 0;
                        usePair = false;
                    }
                } else if (tileCount[2] < 4 || tileCount[0] < 4 && tileCount[3] < 4) {
                    fanFlag = 1;
                    usePair = false;
                } else {
                    fanFlag = 0;
                    usePair = false;
                }
            } else if (suitIndex == 7) {
                if (tileCount[6] == 0 || tileCount[8] == 0 && tileCount[5] == 0) {
                    fanFlag = 0;
                    usePair = true;
                } else if (tileCount[5] == 0) {
                    if (tileCount[6] < 2 || tileCount[8] < 2) {
                        this.canKong = true;
                        fanFlag = 0;
                        usePair = false;
                    } else if (tileCount[6] < 4 || tileCount[8] < 4) {
                        fanFlag = 0;
                        usePair = true;
                    } else {
                        fanFlag = 0;
                        usePair = false;
                    }
                } else if (tileCount[6] < 4 || tileCount[8] < 4 && tileCount[5] < 4) {
                    fanFlag = 1;
                    usePair = false;
                } else {
                    fanFlag = 0;
                    usePair = false;
                }
            } else if (suitIndex == 8) {
                if (tileCount[7] == 0 || tileCount[6] == 0) {
                    fanFlag = 0;
                    usePair = true;
                } else if (tileCount[7] < 4 || tileCount[6] < 4) {
                    if (tileCount[5] == 0) {
                        if (tileCount[6] >= 2 && tileCount[7] >= 2) {
                            fanFlag = 0;
                            usePair = true;
                        } else {
                            this.canKong = true;
                            fanFlag = 0;
                            usePair = false;
                        }
                    } else {
                        fanFlag = 1;
                        usePair = false;
                    }
                } else {
                    fanFlag = 0;
                    usePair = false;
                }
            } else if (tileCount[suitIndex - 1] == 0) {
                if (tileCount[suitIndex + 1] == 0 || tileCount[suitIndex + 2] == 0) {
                    fanFlag = 0;
                    usePair = true;
                } else if (tileCount[suitIndex + 1] < 2 || tileCount[suitIndex + 2] < 2) {
                    // suitIndex + 3 is read only for suitIndex 2 to 5, so it never exceeds 8;
                    // suitIndex 6 goes to canKong.
                    if (suitIndex != 6 && (suitIndex >= 6 || tileCount[suitIndex + 3] != 0)) {
                        fanFlag = 1;
                        usePair = false;
                    } else {
                        this.canKong = true;
                        fanFlag = 0;
                        usePair = false;
                    }
                } else if (tileCount[suitIndex + 1] < 4 && tileCount[suitIndex + 2] < 4) {
                    fanFlag = 0;
                    usePair = true;
                } else {
                    fanFlag = 0;
                    usePair = false;
                }
            } else if (tileCount[suitIndex + 1] == 0) {
                if (tileCount[suitIndex - 1] == 0 || tileCount[suitIndex - 2] == 0) {
                    fanFlag = 0;
                    usePair = true;
                } else if (tileCount[suitIndex - 1] < 2 || tileCount[suitIndex - 2] < 2) {
                    // suitIndex - 3 is read only for suitIndex 3 to 6, so it never drops below 0;
                    // suitIndex 2 goes to canKong.
                    if (suitIndex != 2 && (suitIndex <= 2 || tileCount[suitIndex - 3] != 0)) {
                        fanFlag = 1;
                        usePair = false;
                    } else {
                        this.canKong = true;
                        fanFlag = 0;
                        usePair = false;
                    }
                } else if (tileCount[suitIndex - 1] < 4 && tileCount[suitIndex - 2] < 4) {
                    fanFlag = 0;
                    usePair = true;
                } else {
                    fanFlag = 0;
                    usePair = false;
                }
            } else if (tileCount[suitIndex - 1] < 4 && tileCount[suitIndex + 1] < 4) {
                if (tileCount[suitIndex - 1] >= 2 && tileCount[suitIndex + 1] >= 2) {
                    fanFlag = 0;
                    usePair = true;
                } else {
                    fanFlag = 1;
                    usePair = false;
                }
            } else {
                fanFlag = 0;
                usePair = false;
            }
        } else {
            suitIndex = 0;
            fanFlag = 0;
            usePair = true;
        }
        // fanFlag is only ever 0 or 1 here; 1 asks for the run-removal pass.
        if (fanFlag != 0) {
            boolean pendingAtLeft = false;
            boolean pendingAtRight = false;
            // Remove runs starting at lone tiles above the checked tile.
            if (suitIndex <= 5) {
                int j = suitIndex + 1;
                // j < 7 keeps j + 2 inside the suit. A lone tile without both next tiles sets
                // pendingAtLeft and stops the walk, the first count of 2 or more stops it without
                // a mark, and empty counts are passed over.
                while (j < 9 && !pendingAtLeft) {
                    if (tileCount[j] == 1) {
                        if (j < 7 && tileCount[j + 1] > 0 && tileCount[j + 2] > 0) {
                            --tileCount[j];
                            --tileCount[j + 1];
                            --tileCount[j + 2];
                        } else {
                            pendingAtLeft = true;
                            break;
                        }
                    } else if (tileCount[j] >= 2) {
                        break;
                    }
                    ++j;
                }
            }
            // Remove runs ending at lone tiles below the checked tile.
            if (suitIndex >= 3) {
                int j = suitIndex - 1;
                // j >= 2 keeps j - 2 inside the suit; the stopping rules mirror the upward walk
                // and set pendingAtRight.
                while (j >= 0 && !pendingAtRight) {
                    if (tileCount[j] == 1) {
                        if (j >= 2 && j < 7 && tileCount[j - 1] > 0 && tileCount[j - 2] > 0) {
                            --tileCount[j];
                            --tileCount[j - 1];
                            --tileCount[j - 2];
                        } else {
                            pendingAtRight = true;
                            break;
                        }
                    } else if (tileCount[j] >= 2) {
                        break;
                    }
                    --j;
                }
            }
            // A lone tile left on either side turns the result from usePair into canKong.
            if (!pendingAtLeft && !pendingAtRight) {
                usePair = true;
            } else {
                this.canKong = true;
                usePair = false;
            }
        }
        // placeTile takes precedence over rearrangeSeat.
        if (usePair) {
            placeTile(n, currentTile, isExposed);
        } else if (this.canKong) {
            rearrangeSeat(n);
        } else if (this.currentSeat == n) {
            this.hasWait = true;
        }
        return usePair;
    }
}
