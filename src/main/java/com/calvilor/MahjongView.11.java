package com.calvilor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MahjongView extends SurfaceView implements SurfaceHolder.Callback {
    public static int MELD_X = 240;
    public static int MELD_Y = 270;
    public static int HAND_TILE_NUMBER = 20;
    public static int DISCARD_WIDTH = 18;
    public static int DISCARD_HEIGHT = 25;
    public static int TILE_WIDTH = 26;
    public static int TILE_HEIGHT = 36;
    public static int PLAYER_COUNT = 2;
    public static int DISCARD_ROW = 13;
    public static int DISCARD_NUM = 9;
    public static int DISCARD_GAP = 8;
    public static int BOARD_HEIGHT = 440;
    public static int CONTROL_HEIGHT = 38;
    public static int HAND_X = 122; // 手牌区x
    public static int HAND_Y = 10; // 手牌区y

    private int viewWidth;
    private int viewHeight;
    boolean active;
    int currentSeat; // 当前座位
    private int chowCount;
    int drawIndex;
    int currentTick;
    /**
     * 弃牌X坐标
     */
    int cursorX;
    /**
     * 弃牌Y坐标
     */
    int cursorY;
    int lastTile;
    ChowDialog dialogState;
    ActionPanel actionPanel;
    private Bitmap bufferBitmap;
    private Bitmap[] diceBitmaps;
    private Bitmap endBitmap;
    private Bitmap[] dragonBitmaps;
    boolean handSorted;
    private int claimedTileIndex;
    private int emptySlot;
    private int[] chowCounts;
    boolean chowMode;
    boolean kongPending;
    boolean animating;
    private int[] handCounts;
    int claimCount;
    private int callType;
    boolean dealComplete;
    boolean claimed;
    byte[][] handTiles2;
    byte[][] tileStates;
    boolean canDiscard2;
    boolean needsRedraw;
    boolean canKong2;
    boolean canPong2;
    boolean canChow;
    boolean busy;
    boolean canSelfPick;
    boolean canHu;
    private int[] tileCounts2;
    int handSize;
    int lastDiscard;
    int DiscardCount;
    int[] chowTiles;
    boolean autoMode;
    boolean discardLocked;
    private int drawX;
    private int drawY;
    private int drawSeat;
    private int dirtyY;
    private int dirtyWidth;
    public Bitmap tileSheet; // 牌的位图
    boolean ready;
    protected int state = 1;
    private final Paint paint = new Paint();
    private boolean effectPending = false;
    private boolean lockInput = false;
    private boolean pendingRestart = false;
    boolean animating3 = false;
    int claimOffset = 0;
    /**
     * 弃牌区域范围
     */
    Rect boardRect = new Rect();

    protected final void startRound() {
        playSound(0);
        // autoMode selects callType 1 with announcement 6, otherwise callType 2 with announcement
        // 3.
        if (autoMode) {
            checkWinningHand(currentSeat, true, true);
            callType = 1;
        } else {
            checkWinningHand(currentSeat, false, true);
            callType = 2;
        }

        active = true;
        canHu = false;
        this.canSelfPick = false;
        canChow = false; // 吃
        busy = false;
        canPong2 = false; // 碰
        canKong2 = false; // 杠
        pickUpSeat(1);
        checkClaims();
        drawFrame();
        if (autoMode) {
            announceSeat(6, 1);
        } else {
            announceSeat(3, 1);
        }

        sleepQuietly(200);

        lockInput = true;
        // Copied only after the pause, so it reflects discardLocked at the end of the round start.
        pendingRestart = discardLocked;
    }

    protected final void advanceTurn() {
        if ((canKong2 || canChow || canPong2 || busy) && needsRedraw) {
            discardSeat(4);
            needsRedraw = false;
            // 弃牌位置右移，到行尾则换行
            cursorX += DISCARD_WIDTH;
            if (cursorX >= boardRect.right) {
                cursorX = boardRect.left;
                cursorY += DISCARD_HEIGHT;
            }
        }
        animating = false;
        announceSeat(4, 1);
        claimCount = takeTile(1, true);

        dealComplete = false;
        canHu = false;
        canChow = false; // 吃
        busy = false;
        canPong2 = false; // 碰
        canKong2 = false; // 杠
        this.canSelfPick = false;
        checkClaims();

        // 检查玩家是否可以胡
        if (checkWinningHand(currentSeat, true, false)) {
            handSorted = true;
            canHu = true;
            busy = true;
            autoMode = true;
            discardSeat(1);
            drawFrame();
            checkClaims();
        } else if (claimCount > 0) {
            handSorted = true;
            canHu = true;
            canChow = true; // 吃
            chowMode = true; // 吃
            discardSeat(1);
            checkClaims();
            drawFrame();
            canDiscard2 = true;
        } else if (canDeclareKong(1)) {
            handSorted = true;
            canHu = true;
            canChow = true; // 吃
            kongPending = true;
            discardSeat(1);
            checkClaims();
            drawFrame();
            canDiscard2 = true;
            lastDiscard = -1;
        } else {
            discardLocked = false;
            canSelfPick = false;
            discardSeat(1);
            checkClaims();
            drawFrame();

            handSorted = true;
            announceSeat(0, 1);
            lastDiscard = -1;
            checkWinningShape(1, false);
            DiscardCount = 0;
            startTimer(1);
        }
    }

    protected final void declareKong() {
        announceSeat(5, 1);

        claimed = true;
        currentSeat = 1;
        rearrangeSeat(1);
        sortHand(1);
        discardSeat(1);
        canHu = false;
        canChow = false; // 吃
        busy = false;
        canPong2 = false; // 碰
        canKong2 = false; // 杠
        this.canSelfPick = false;
        checkClaims();
        needsRedraw = false;
        drawFrame();

        sleepQuietly(300);

        animating = false;
        handSorted = true;
        announceSeat(0, 1);
        lastDiscard = -1;

        checkWinningShape(1, false);
    }

    protected final void resolveChow() {
        new Rect();

        announceSeat(1, 1);

        claimed = true;
        if (lastTile == 7 || lastTile == 25 || lastTile == 16
                || lastTile == 15 || lastTile == 33 || lastTile == 24) {
            if (lastTile == 7 || lastTile == 25 || lastTile == 16) {
                loadSound(lastTile, 1);
            } else {
                loadSound(lastTile - 2, 1);
            }

            sortHand(1);
            discardSeat(1);
            canHu = false;
            canChow = false; // 吃
            busy = false;
            canPong2 = false; // 碰
            canKong2 = false; // 杠
            this.canSelfPick = false;
            checkClaims();
            needsRedraw = false;
            drawFrame();
            animating = false;
            handSorted = true;
            announceSeat(0, 1);
            lastDiscard = -1;
            peekTile(1);
            return;
        }

        canKong2 = false;

        // 计算可吃的范围
        int chowStart = lastTile - 2;
        int chowEnd = lastTile + 2;
        if (lastTile == 8 || lastTile == 17 || lastTile == 26) {
            chowStart = lastTile - 1;
        } else if (lastTile == 14 || lastTile == 23 || lastTile == 32) {
            chowEnd = lastTile + 1;
        }

        // 找到最大值
        int temp = chowEnd;
        // Scanning down toward lastTile, each zero count pulls chowEnd to just below it. The
        // nearest missing tile above lastTile decides. Example: lastTile 10 with tileCounts2[11]
        // == 0 leaves chowEnd 10.
        while (temp > lastTile) {
            if (tileCounts2[temp] == 0)
                chowEnd = temp - 1;
            temp--;
        }

        // 找到最小值
        temp = chowStart;
        // Mirrors the scan above, so chowStart ends just after the nearest missing tile below
        // lastTile. Example: lastTile 10 with tileCounts2[8] == 0 and tileCounts2[9] > 0 gives
        // chowStart 9.
        while (temp < lastTile) {
            if (tileCounts2[temp] == 0)
                chowStart = temp + 1;
            temp++;
        }

        // 只有一种吃法时直接吃
        if (chowStart + 2 == chowEnd) {
            loadSound(chowStart, 1);
            sortHand(1);
            discardSeat(1);
            canHu = false;
            canChow = false; // 吃
            busy = false;
            canPong2 = false; // 碰
            canKong2 = false; // 杠
            this.canSelfPick = false;
            checkClaims();
            needsRedraw = false;
            drawFrame();
            animating = false;
            handSorted = true;
            announceSeat(0, 1);
            lastDiscard = -1;
            peekTile(1);
            return;
        }

        drawFrame();
        int index = 0;
        // -1 marks an unused candidate. The later loops skip it.
        chowCounts[1] = chowCounts[2] = chowCounts[0] = -1;

        // Each candidate below lastTile is a run start. At most two fit, because chowStart is
        // never below lastTile - 2.
        if (chowStart < lastTile) {
            for (temp = chowStart; temp < lastTile; temp++) {
                chowCounts[index++] = temp;
            }
        }
        // chowEnd is stored as the third candidate. The mapping below turns it back into a run
        // starting at lastTile.
        if (lastTile == chowEnd - 2) {
            chowCounts[index] = chowEnd;
        }

        // 找到第一个空位
        temp = 0;
        // Setting index to 24 ends the loop at the first slot whose state is 0. If there is none,
        // emptySlot stays 0.
        for (index = 0; index < 24; index++) {
            if (tileStates[1][index] == 0) {
                temp = index;
                index = 24;
            }
        }
        emptySlot = temp;

        int targetType[] = new int[3];
        targetType[0] = -1;
        targetType[1] = -1;
        targetType[2] = -1;

        for (index = 0; index < 3; index++) {
            if (chowCounts[index] > 0) {
                if (chowCounts[index] < lastTile)
                    targetType[index] = chowCounts[index];
                else if (chowCounts[index] - 1 == lastTile)
                    targetType[index] = lastTile - 1;
                else
                    targetType[index] = lastTile;
            }
        }

        // 显示吃牌的选择框
        int wanted = targetType[1];
        int wanted2 = (targetType[2]);
        dialogState.setSelection(targetType[0], wanted, wanted2);
        animating = true;

        lastDiscard = -1;
        // 把牌值换成相对于空位的手牌位置
        for (index = 0; index < 3; index++) {
            if (chowCounts[index] >= 0) {
                for (int selected = 0; selected < 24; selected++) {
                    if (tileStates[1][selected] == 0)
                        if (handTiles2[1][selected] == chowCounts[index])
                            chowCounts[index] = selected - temp;
                }
            }
        }
    }

    protected final void resolveMeld() {
        currentSeat = 1;
        claimed = true;

        announceSeat(2, 1);

        // && binds tighter than ||. This reads as (!chowMode && claimedTileIndex == 1) ||
        // (chowMode && claimCount == 2).
        if (!chowMode && claimedTileIndex == 1 || chowMode && claimCount == 2) {
            placeTile(1, (byte) 2, chowMode);
        } else if (!kongPending) {
            placeTile(1, (byte) 3, true);
        } else {
            // 杠：有多种选择时先让玩家选
            if (handCounts[1] != -1) {
                canChow = false; // 吃
                busy = false;
                canPong2 = false; // 碰
                canKong2 = false; // 杠
                int temp = 0;
                for (int index = 0; index < 24; index++) {
                    if (tileStates[1][index] == 0) {
                        emptySlot = index;
                        temp = index;
                        index = 24;
                    }
                }
                animating = true;
                lastDiscard = -1;
                // Each choice becomes an offset from the first free slot. Setting index to 25
                // keeps the first match, unlike the chow mapping, which keeps the last.
                for (int c = 0; c < 4; c++) {
                    if (handCounts[c] >= 0) {
                        for (int index = 0; index < 24; index++) {
                            if (tileStates[1][index] == 0)
                                if (handTiles2[1][index] == handCounts[c])
                                {
                                    handCounts[c] = index - temp;
                                    index = 25;
                                }
                        }
                    }
                }
                return;
            } else {
                rebuildHand(1, (byte) 3, true, handCounts[0]); // 杠
                kongPending = false;
            }
        }

        sortHand(1);
        discardSeat(1);
        chowMode = false;
        canHu = false;
        canChow = false; // 吃
        busy = false;
        canPong2 = false; // 碰
        canKong2 = false; // 杠
        this.canSelfPick = false;
        checkClaims();
        needsRedraw = false;
        drawFrame();

        sleepQuietly(300);

        announceSeat(4, 1);
        // After the meld a replacement tile is drawn. It is checked in the same order as in
        // advanceTurn: win, then claimCount, then kong.
        claimCount = takeTile(1, true);

        dealComplete = false;

        if (checkWinningHand(currentSeat, true, false)) {
            checkWinningHand(currentSeat, true, true);
            active = true;
            callType = 1;
            playSound(0);
            pickUpSeat(1);
            chowCount = 0;
            drawFrame();
            announceSeat(6, currentSeat);
            sleepQuietly(500);
        } else if (claimCount > 0) {
            canChow = true; // 吃
            chowMode = true; // 吃
            discardSeat(1);
            checkClaims();
            drawFrame();
        } else if (canDeclareKong(1)) {
            canChow = true; // 吃
            kongPending = true;
            discardSeat(1);
            checkClaims();
            drawFrame();
        } else {
            discardSeat(1);
            this.canSelfPick = false;
            checkClaims();
            drawFrame();

            sleepQuietly(300);

            animating = false;
            handSorted = true;
            announceSeat(0, 1);
            lastDiscard = -1;
            checkWinningShape(1, false);
        }
    }

    protected final void endTurn() {
        // Does nothing unless chowMode, autoMode or kongPending is set. Both chowMode and autoMode
        // are cleared here.
        if (chowMode || autoMode) {
            discardSeat(1);
            canHu = false;
            this.canSelfPick = false;
            canChow = false; // 吃
            busy = false;
            canPong2 = false; // 碰
            canKong2 = false; // 杠
            autoMode = false;
            chowMode = false;
            animating = false;
            checkClaims();
            drawFrame();
            sleepQuietly(300);

            handSorted = true;

            announceSeat(0, 1);
            lastDiscard = -1;
            checkWinningShape(1, false);
            DiscardCount = 0;
            startTimer(1);
        } else if (kongPending) {
            handSorted = true;
            canHu = false;
            this.canSelfPick = false;
            canChow = false; // 吃
            busy = false;
            canPong2 = false; // 碰
            canKong2 = false; // 杠
            lastDiscard = -1;
            this.canSelfPick = false;
            kongPending = false;
            checkClaims();
            drawFrame();
            sleepQuietly(300);
            announceSeat(0, 1);
            checkWinningShape(1, false);
            DiscardCount = 0;
            startTimer(1);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Every frame starts by copying the whole off-screen buffer. The overlays below are drawn
        // over it.
        canvas.drawBitmap(bufferBitmap, 0.0F, 0.0F, paint);

        // 居中并排画三张图
        if (animating3) {
            int left = (viewWidth - diceBitmaps[0].getWidth() * 3) / 2;
            int top = (viewHeight - diceBitmaps[0].getHeight()) / 2;
            for (int select = 0; select < 3; select++) {
                canvas.drawBitmap(diceBitmaps[chowTiles[select]], left, top, paint);
                left += diceBitmaps[0].getWidth();
            }
            return;
        }

        // 以 drawX, drawY 为中心画一次
        if (effectPending) {
            int left = drawX - dragonBitmaps[drawSeat].getWidth() / 2;
            int top = drawY - dragonBitmaps[drawSeat].getHeight() / 2;
            canvas.drawBitmap(dragonBitmaps[drawSeat], left, top, paint);
            effectPending = false;
        }

        // 弃牌
        if (lastTile >= 0 && needsRedraw) {
            // effectRect is the source cell in tileSheet and srcRect is the destination. Example:
            // tile 3 is read from x 78..104.
            int drawLeft = lastTile * TILE_WIDTH;
            Rect effectRect = new Rect(drawLeft, 0, drawLeft + TILE_WIDTH,
                    TILE_HEIGHT);
            Rect srcRect = new Rect(cursorX, cursorY, cursorX + TILE_WIDTH,
                    cursorY + TILE_HEIGHT);
            canvas.drawBitmap(tileSheet, effectRect, srcRect, paint);
        }

        if (!active) {
            // Example: currentTick 100 and drawIndex 20 give 11.
            drawNumber(canvas, currentTick - drawIndex - 70 + 1, dirtyY, dirtyWidth);
        }

        // 在手牌上方画出选中的牌
        if (handSorted && lastDiscard >= 0) {
            // Counts the leading slots whose state is nonzero, up to 20. Adding lastDiscard turns
            // the on-screen column into an index into handTiles2.
            int select = 0;
            for (int index = 0; index < 20; index++) {
                if (tileStates[1][index] != 0)
                    select++;
                else
                    break;
            }
            select += lastDiscard;
            int drawX = HAND_X + claimOffset + lastDiscard * TILE_WIDTH;
            int drawY = HAND_Y - TILE_HEIGHT - DISCARD_GAP;
            if (!dealComplete) {
                // Reads the slot after select, so select + 1 must stay inside tileStates[1]. A
                // state of 4 shifts the raised tile by TILE_WIDTH / 4, which is 6 px with integer
                // division.
                if (tileStates[1][select + 1] == 4)
                    drawX += TILE_WIDTH / 4;
            }
            // Centres endBitmap on the tile cell, offset by half the size difference on each axis.
            canvas.drawBitmap(endBitmap, drawX
                    - (endBitmap.getWidth() - TILE_WIDTH) / 2, drawY
                    - (endBitmap.getHeight() - TILE_HEIGHT) / 2, paint);

            int drawLeft = (handTiles2[1][select] * TILE_WIDTH);
            Rect effectRect = new Rect(drawLeft, 0, drawLeft + TILE_WIDTH,
                    TILE_HEIGHT);
            Rect srcRect = new Rect(drawX, drawY, drawX + TILE_WIDTH, drawY
                    + TILE_HEIGHT);
            canvas.drawBitmap(tileSheet, effectRect, srcRect, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // An active action panel takes touches first, then an open chow dialog, and only then the
        // board.
        if (actionPanel != null && actionPanel.active) {
            actionPanel.onTouch(event);
        } else if (dialogState != null && dialogState.redrawPending) {
            // 吃 的选择框
            dialogState.onTouch(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTouch(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!active && handSorted) {
                        if (y >= HAND_Y && y <= HAND_Y + TILE_HEIGHT) {
                            int col = columnAt(x
                                    - (HAND_X + claimOffset));
                            // lastDiscard changes only when the finger enters a different column,
                            // so a drag does not redraw on every move event.
                            if (col >= 0 && col != lastDiscard
                                    && handSize > col) {
                                lastDiscard = col;
                                discardSeat(1);
                                drawFrame();
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!active && canDiscard2) {
                        if (handSorted && y >= HAND_Y && y <= HAND_Y + TILE_HEIGHT) {
                            // The first call uses the raw point and the second the centre of the
                            // same column. The break leaves the switch, so the selection is not
                            // cleared.
                            onTouch(x, y);
                            // 再点一次所在牌的中心
                            onTouch(columnAt(x
                                    - (HAND_X + claimOffset))
                                    * TILE_WIDTH
                                    + HAND_X + TILE_WIDTH / 2, HAND_Y
                                    + TILE_HEIGHT / 2);
                            break;
                        }
                        // Releasing outside the hand row drops the selection.
                        lastDiscard = -1;
                        drawFrame();
                    }
                    break;
                default:
                    break;
            }

        }
        // Returning true on every event keeps the move and up events of a gesture coming to this
        // view.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
