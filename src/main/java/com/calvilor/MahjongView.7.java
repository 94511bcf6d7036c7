package com.calvilor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;
import java.util.Timer;

/**
 * A SurfaceView that is its own SurfaceHolder.Callback and holds the state of a two-seat round.
 */
public class MahjongView extends SurfaceView implements SurfaceHolder.Callback
{
    public static int boardWidth = 240;
    public static int boardHeight = 270;
    public static int boardHeight2 = 250;
    public static int HAND_GAP = 20;
    public static int tileWidth = 18;
    public static int tileHeight = 25;
    public static int TILE_LIMIT = 26;
    public static int TILE_HEIGHT = 36;
    public static int columnCount = 9;
    public static int ButtonHeight = 38;
    static final Random random = new Random();
    private int digitWidth;
    private int digitHeight;
    boolean roundOver;
    boolean playerActing;
    int dealerSeat;
    int currentSeat;
    int selectedIndex;
    int diceValue;
    int wallPosition;
    int wallEnd;
    int wallStartSeat;
    int lastTile;
    SoundPlayer soundPlayer;
    private Bitmap bufferBitmap;
    private Bitmap resultBitmap;
    private Bitmap[] digitBitmaps;
    private Bitmap buttonBitmap;
    boolean tileDrawn;
    boolean selfDrawOffered;
    boolean concealedKongOffered;
    boolean winOffered;
    private int[] counts;
    int animFrame;
    boolean firstTurn;
    int discardCount;
    byte[] wall;
    /**
     * Each seat has 24 slots. State 0 holds a concealed tile, and state 4 marks an empty slot
     * holding -1.
     */
    byte[][] handTiles2;
    byte[][] tileStates;
    int[] tileCounts;
    boolean winDeclared;
    boolean computerThinking;
    boolean hintShown;
    int cursorX;
    int cursorY;
    boolean pongOffered;
    boolean chowOffered;
    boolean kongOffered;
    boolean ronOffered;
    boolean aiTurn;
    private int[] tileCounts2;
    int selectedTile;
    boolean ownKongDeclared;
    boolean rivalKongDeclared;
    boolean ownReady;
    boolean rivalReady;
    public Rect bounds;
    int roundTicks;
    boolean roundActive;
    boolean roundPaused;
    protected int state = 1;
    private final Paint paint = new Paint();
    int actionCount = 0;
    private Rect buttonRect = new Rect();
    private Timer[] timers = new Timer[5];
    private boolean[] timerRunning = new boolean[5];
    final Runnable drawRunnable;

    private void drawNumber(Canvas canvas, int n, int x, int y)
    {
        // Negative values are drawn as 0.
        int d = n;
        if (n < 0)
            d = 0;

        String s = String.valueOf(d);
        int len = s.length();
        // Centres the digit string on (x, y). For example, 123 with digitWidth 10 starts 15 px
        // left of x.
        x -= digitWidth * len / 2;
        y -= digitHeight / 2;

        for (int i = 0; i < len; i++) {
            // Subtracting 48 ('0') maps each character to its bitmap, so digitBitmaps needs
            // entries 0 to 9.
            int k = s.charAt(i) - 48;
            canvas.drawBitmap(digitBitmaps[k], x + i * digitWidth, y, paint);
        }
    }

    /**
     * Cancels a timer only if it is flagged as running, but always clears the flag. NumTimer must
     * be 0..4.
     */
    final void stopTimer(int NumTimer)
    {
        if (timerRunning[NumTimer]) {
            timers[NumTimer].cancel();
        }
        timerRunning[NumTimer] = false;
    }

    private void drawOverlay(int x, int y)
    {
        Canvas canvas = new Canvas(bufferBitmap);
        // Black at alpha 128 of 255 dims the whole buffer before the result and button are drawn
        // over it.
        canvas.drawARGB(128, 0, 0, 0);
        canvas.drawBitmap(resultBitmap, x, y, paint);
        canvas.drawBitmap(buttonBitmap, buttonRect.left, buttonRect.top, paint);
    }

    // Builds and shuffles the wall, then deals 13 tiles to each of the two hands.
    static void dealNewRound(MahjongView view)
    {
        // Nothing happens unless roundOver is set. It is cleared at once, so a second call cannot
        // re-deal the same round.
        if (view.roundOver) {
            view.selectedTile = -1;
            view.actionCount = 0;
            view.winDeclared = false;
            view.playerActing = false;
            view.roundOver = false;
            view.currentSeat = view.dealerSeat;
            byte[] tileKinds = new byte[34];
            view.resetBoard();
            view.roundActive = true;
            view.roundPaused = false;
            view.roundTicks = 0;
            for (int i = 0; i < 34; i++) {
                tileKinds[i] = (byte) i;
            }

            // The wall holds four copies of each of the 34 tile kinds
            int wallIndex = 0;
            // Each pass only swaps entries of tileKinds, so it stays a permutation of the 34
            // kinds. wallIndex therefore ends at 136, and wall needs at least that many entries.
            for (int set = 0; set < 4; set++) {
                int offset = (int) (System.currentTimeMillis() / 10000L % 34L);
                for (int j = 0; j < 34; j++) {
                    if ((random.nextInt(100) + offset) % 34 != j) {
                        byte b = tileKinds[set];
                        tileKinds[set] = tileKinds[j];
                        tileKinds[j] = b;
                    }
                }
                for (int j = 0; j < 34; j++) {
                    view.wall[wallIndex] = tileKinds[j];
                    wallIndex++;
                }
            }

            view.kongOffered = false;
            view.ronOffered = false;
            view.chowOffered = false;
            view.pongOffered = false;
            view.aiTurn = false;
            view.concealedKongOffered = false;
            view.selfDrawOffered = false;
            view.winOffered = false;

            int[] pattern = new int[26];
            pattern[0] = 1;
            pattern[1] = 3;
            pattern[2] = 4;
            pattern[3] = 4;
            pattern[8] = 5;
            pattern[9] = 5;
            pattern[10] = 6;
            pattern[11] = 6;
            pattern[12] = 1;
            pattern[13] = 1;
            pattern[14] = 1;
            pattern[15] = 2;
            pattern[16] = 7;
            pattern[17] = 7;
            pattern[18] = 8;
            pattern[19] = 8;
            pattern[20] = 2;
            pattern[21] = 2;
            pattern[22] = 2;
            pattern[23] = 3;
            pattern[24] = 9;
            pattern[25] = 3;

            int seed = (int) (System.currentTimeMillis() / 1000L % 34L);
            // With a non-negative diceValue, swaps falls in 34..101. Both swapped positions always
            // lie in 0..135.
            int swaps = (random.nextInt(1000) + view.diceValue) % 68 + 34;
            for (int j = 0; j < swaps; j++) {
                int from = (random.nextInt(1000) + seed) % 136;
                int to = (random.nextInt(1000) + seed) % 136;
                if (from != to) {
                    byte b = view.wall[from];
                    view.wall[from] = view.wall[to];
                    view.wall[to] = b;
                }
            }

            view.wallEnd = 135;
            for (int j = 0; j < 36; j++) {
                view.tileCounts[j] = 0;
            }
            view.discardCount = 0;
            // diceValue becomes 1..4. For example, 8 gives 0, which is stored as 4, and 6 gives 2.
            view.diceValue %= 4;
            if (view.diceValue == 0) {
                view.diceValue = 4;
            }
            // A single subtraction wraps the result into 0..3 as long as dealerSeat is in 0..3.
            // For example, dealer 1 with dice 4 gives seat 0.
            view.wallStartSeat = view.dealerSeat + view.diceValue - 1;
            if (view.wallStartSeat >= 4) {
                view.wallStartSeat -= 4;
            }
            view.firstTurn = true;
            view.rivalReady = false;
            view.ownReady = false;
            view.rivalKongDeclared = false;
            view.ownKongDeclared = false;
            view.selfDrawOffered = false;
            view.wallPosition = 0;
            // All 24 slots of both seats start empty: state 4 with tile -1.
            for (int seat = 0; seat < 2; seat++) {
                for (int slot = 0; slot <= 23; slot++) {
                    view.tileStates[seat][slot] = 4;
                    view.handTiles2[seat][slot] = -1;
                }
            }

            // Deal in blocks of four tiles, alternating seats, starting from the dealer
            int dealt = 0;
            while (dealt < 13) {
                int seat = view.dealerSeat;
                for (int turn = 0; turn < 2; turn++) {
                    int slot = dealt;
                    // Blocks start at slots 0, 4, 8 and 12, so the last block deals one tile per
                    // seat. The dealer's tiles come off the wall first, and wallPosition ends at
                    // 26.
                    for (int n = 0; n < 4 && slot < 13; n++, slot++) {
                        view.handTiles2[seat][slot] = view.wall[view.wallPosition];
                        view.tileStates[seat][slot] = 0;
                        view.wallPosition++;
                    }
                    if (++seat == 2) {
                        seat = 0;
                    }
                }
                dealt += 4;
                view.soundPlayer.play(2);
                view.refreshHands();
                view.redraw();
                // The sound, redraw and 300 ms pause run once per block, so the caller is held for
                // about 1.2 s while dealing.
                pause(300);
            }
            view.sortHand(0);
            view.sortHand(1);
            view.cursorX = 100;
            view.cursorY = 50;
            view.hintShown = false;
            view.computerThinking = false;
            view.tileDrawn = false;
            view.animFrame = 0;
            view.refreshHands();
            // When seat 1 starts, its computer turn begins before the phase switches to 2.
            if (view.currentSeat == 1) {
                view.computerThinking = true;
                view.playerActing = false;
                view.aiTurn = true;
                view.startComputerTurn();
            }
            view.setPhase(2);
            view.redraw();
        }
    }

    private boolean canDeclareKong(int seat) {
        for (int i = 0; i < 36; i++) {
            tileCounts2[i] = 0;
        }

        // Only concealed slots (state 0) are counted. Each kind index must be below 36.
        for (int i = 0; i < 24; i++) {
            if (tileStates[seat][i] == 0) {
                byte b = handTiles2[seat][i];
                tileCounts2[b]++;
            }
        }

        // For any seat but 0, every kind held four times goes into counts (up to four entries, the
        // rest -1). The hand is left unchanged.
        if (seat != 0) {
            int numKongs = 0;
            counts[0] = counts[1] = counts[2] = counts[3] = -1;
            for (int i = 0; i < 36; i++) {
                if (tileCounts2[i] == 4) {
                    counts[numKongs] = i;
                    numKongs++;
                }
            }
            return numKongs > 0;
        }
        else
        {
            boolean foundKong = false;
            int kongTile = -1;
            int i = 0;
            // Stops at the first kind held four times that passes the neighbour checks. A quad
            // that fails them is skipped and the scan goes on.
            while (i < 36 && !foundKong) {
                if (tileCounts2[i] == 4)
                {
                    if (i > 6)
                    {
                        if (i == 7 || i == 16 || i == 25) {
                            // Kinds 7, 16 and 25 open a suit, so only the two kinds above are
                            // consulted.
                            if (tileCounts2[i + 1] < 2 || tileCounts2[i + 2] < 2) {
                                foundKong = true;
                            } else if (tileCounts2[i + 1] != tileCounts2[i + 2] || tileCounts2[i + 1] == 3) {
                                foundKong = true;
                            }
                        } else if (i == 15 || i == 24 || i == 33) {
                            // Kinds 15, 24 and 33 close a suit, so only the two kinds below are
                            // consulted. This keeps every lookup inside the same suit of nine.
                            if (tileCounts2[i - 1] < 2 || tileCounts2[i - 2] < 2) {
                                foundKong = true;
                            } else if (tileCounts2[i - 1] != tileCounts2[i - 2] || tileCounts2[i - 1] == 3) {
                                foundKong = true;
                            }
                        } else if (i == 8 || i == 17 || i == 26) {
                            // For the second kind of a suit, one step down and two steps up still
                            // stay in the suit.
                            if (tileCounts2[i + 1] < 2 || tileCounts2[i + 2] < 2 && tileCounts2[i - 1] < 2) {
                                if (tileCounts2[i - 1] != 1 || tileCounts2[i + 1] == 0 || tileCounts2[i + 1] > 2) {
                                    foundKong = true;
                                }
                            } else if (tileCounts2[i + 1] != tileCounts2[i + 2] || tileCounts2[i + 1] != tileCounts2[i - 1]) {
                                foundKong = true;
                            } else if (tileCounts2[i + 1] == 3) {
                                foundKong = true;
                            }
                        } else if (i == 14 || i == 23 || i == 32) {
                            // For the eighth kind of a suit, one step up and two steps down still
                            // stay in the suit.
                            if (tileCounts2[i - 1] < 2 || tileCounts2[i - 2] < 2 && tileCounts2[i + 1] < 2) {
                                if (tileCounts2[i + 1] != 1 || tileCounts2[i - 1] == 0 || tileCounts2[i - 1] > 2) {
                                    foundKong = true;
                                }
                            } else if (tileCounts2[i - 1] != tileCounts2[i - 2] || tileCounts2[i - 1] != tileCounts2[i + 1]) {
                                foundKong = true;
                            } else if (tileCounts2[i - 1] == 3) {
                                foundKong = true;
                            }
                        } else if (tileCounts2[i + 1] == 1 && tileCounts2[i - 1] == 1)
                        {
                            // For middle kinds, two steps either way stay in the suit.
                            if (tileCounts2[i + 2] == 1 || tileCounts2[i - 2] == 1) {
                                foundKong = true;
                            }
                        } else if (tileCounts2[i + 1] == 4) {
                            if (tileCounts2[i - 1] < 3 && tileCounts2[i + 2] < 3) {
                                foundKong = true;
                            }
                        } else if (tileCounts2[i - 1] != 4 || tileCounts2[i + 1] < 3 && tileCounts2[i - 2] < 3) {
                            foundKong = true;
                        }
                        if (foundKong) {
                            kongTile = i;
                        }
                    }
                    else
                    {
                        // Honour tiles qualify without a kong tile being recorded
                        foundKong = true;
                    }
                }
                i++;
            }
            // The first non-empty slot holding kongTile picks the rebuild: a state-1 slot gives
            // mode 2, any other state gives mode 3. Setting j to 24 ends the scan.
            if (foundKong) {
                for (int j = 0; j < 24; j++) {
                    if (tileStates[seat][j] != 4 && handTiles2[seat][j] == kongTile)
                    {
                        if (tileStates[seat][j] == 1) {
                            rebuildHand(seat, (byte) 2, true, kongTile);
                        } else {
                            rebuildHand(seat, (byte) 3, true, kongTile);
                        }
                        j = 24;
                    }
                }
            }
            return foundKong;
        }
    }

    /**
     * Builds a three-tile meld of lastTile (state 1) just before the first concealed tile and
     * drops two concealed copies of lastTile. All other slots keep their order.
     */
    private void rearrangeSeat(int seat)
    {
        byte[] newHand = new byte[24];
        byte[] newStates = new byte[24];

        int numPairs = 0;
        int tileType = 0;
        int k = 0;

        for (int i = 0; i < 24 && k < 24; i++)
        {
            if (tileStates[seat][i] == 0)
            {
                if (tileType == 0)
                {
                    for (int j = 0; j < 3; j++)
                    {
                        newStates[k + j] = 1;
                        newHand[k + j] = (byte)lastTile;
                    }
                    k += 3;
                    tileType = 1;
                }
                // At most two copies leave the hand, so a third or fourth copy stays concealed.
                if (handTiles2[seat][i] != lastTile || numPairs >= 2)
                {
                    newStates[k] = tileStates[seat][i];
                    newHand[k] = handTiles2[seat][i];
                    k++;
                }
                else
                {
                    numPairs++;
                }
            }
            else if (tileStates[seat][i] == 4)
            {
                newStates[k] = 4;
                newHand[k] = -1;
                k++;
            }
            else
            {
                newStates[k] = tileStates[seat][i];
                newHand[k] = handTiles2[seat][i];
                k++;
            }
        }

        for (int i = 0; i < 24; i++)
        {
            tileStates[seat][i] = newStates[i];
            handTiles2[seat][i] = newHand[i];
        }

        // Only the two copies taken from the hand are added to lastTile's count.
        tileCounts[lastTile] += 2;
    }

    private boolean canChow(int seat)
    {
        // Kinds below 7 belong to no suit, so they can never be chowed.
        if (lastTile < 7)
        {
            return false;
        }
        int type;
        // Kinds 7–15, 16–24 and 25–33 form three suits, and type is the first kind of the suit
        // holding lastTile. For example, lastTile 20 gives type 16 and pos 4.
        if (lastTile <= 15)
        {
            type = 7;
        }
        else if (lastTile <= 24)
        {
            type = 16;
        }
        else
        {
            type = 25;
        }

        int pos = lastTile - type;
        int[] tempCounts = new int[9];
        int[] tempCounts2 = new int[9];
        int[] tempCounts3 = new int[9];
        int[] originalCounts = new int[9];
        // Single-element arrays let decomposeHand pass a flag back to the caller.
        boolean[] hasConflict1 = new boolean[1];
        boolean[] hasConflict2 = new boolean[1];
        boolean[] hasConflict3 = new boolean[1];

        int maxRun;
        int minRun;
        // Four copies of the suit's counts let each trial decomposition consume tiles without
        // disturbing the others.
        for (int i = 0; i < 9; i++) {
            int count = tileCounts2[type + i];
            originalCounts[i] = count;
            tempCounts3[i] = count;
            tempCounts[i] = count;
            tempCounts2[i] = count;
        }

        if (lastTile == 7) {
            int[] countsRef = tileCounts2;
        }

        // Every copy includes the claimed tile, so pos always counts at least one in the run
        // search.
        originalCounts[pos]++;
        tempCounts2[pos]++;
        tempCounts[pos]++;
        tempCounts3[pos]++;

        // Find the run of held tiles around the claimed tile within its suit
        if (pos > 0) {
            minRun = pos;
            for (int i = pos - 1; i >= 0; i--)
            {
                if (tempCounts2[i] > 0) {
                    minRun = i;
                } else {
                    // Setting i to -1 stops at the first gap, so minRun is the low end of the
                    // unbroken run. For example, counts 0,1,1 with the claimed tile at 3 give
                    // minRun 1.
                    i = -1;
                }
            }
        } else {
            minRun = pos;
        }

        if (pos < 8) {
            maxRun = pos;
            for (int i = pos + 1; i < 9; i++)
            {
                if (tempCounts2[i] > 0) {
                    maxRun = i;
                } else {
                    // Setting i to 9 stops at the first gap above pos, so maxRun is the high end
                    // of the run.
                    i = 9;
                }
            }
        } else {
            maxRun = pos;
        }

        // The claimed tile is the only copy and sits at one end of a run of at least four. The
        // rest of the run is decomposed on its own first, and a conflict there rejects the chow
        // outright.
        if ((pos == minRun || pos == maxRun) && minRun + 2 < maxRun && tempCounts2[pos] == 1)
        {
            hasConflict1[0] = false;
            if (pos == minRun) {
                decomposeHand(originalCounts, pos + 1, minRun + 1, maxRun, hasConflict1);
            } else {
                decomposeHand(originalCounts, pos - 1, minRun, maxRun - 1, hasConflict1);
            }
            if (hasConflict1[0]) {
                return false;
            }
        }

        boolean result1 = false;
        boolean result2 = false;

        hasConflict2[0] = false;
        hasConflict1[0] = false;

        // result1 decomposes starting from pos, and result2 from pos - 1. The second is only tried
        // when pos is above the run's low end.
        result1 = decomposeHand(tempCounts2, pos, minRun, maxRun, hasConflict1);
        if (pos > minRun) {
            result2 = decomposeHand(tempCounts, pos - 1, minRun, maxRun, hasConflict2);
        }

        if (result1 && !hasConflict1[0])
        {
            if (pos == minRun && pos < maxRun - 2) {
                decomposeHand(tempCounts3, pos + 1, pos + 1, maxRun, hasConflict3);
                if (hasConflict3[0]) {
                    result1 = false;
                }
            } else if (pos == minRun + 1 && result2 && (hasConflict2[0] || minRun == 0 && tempCounts[minRun] == 0 || maxRun == 8 && tempCounts[maxRun] == 0)) {
                result1 = false;
            } else if (hasConflict2[0] && pos == maxRun && pos > 0 && (tempCounts[pos - 1] > 0 || tempCounts[pos] > 0)) {
                if (tempCounts[pos - 1] <= 0 || tempCounts[pos] <= 0 || maxRun == 8 && tempCounts[pos - 1] == 1 && tempCounts[pos] == 1 && tempCounts[pos - 3] == 0) {
                    result2 = false;
                    result1 = false;
                }
            }
        }

        if (result1 && result2)
        {
            if (pos == minRun + 1 || pos == maxRun - 1)
            {
                if (tempCounts[pos] == 0)
                {
                    boolean hasIsolated2 = false;
                    boolean hasIsolated1 = false;

                    for (int i = minRun; i <= maxRun; i++)
                    {
                        if (tempCounts2[i] == 1 && i < maxRun && tempCounts2[i + 1] == 0) {
                            hasIsolated1 = true;
                            i++;
                        }
                    }

                    int end;
                    for (end = minRun; end <= maxRun; end++)
                    {
                        if (tempCounts[end] == 1 && end < maxRun && tempCounts[end + 1] == 1) {
                            hasIsolated2 = true;
                            end++;
                        }
                    }

                    if (end <= 8 && tempCounts[end] == 0) {
                        if (hasIsolated2 && hasIsolated1) {
                            if (minRun == 0 && pos >= minRun + 2 && tempCounts[0] > 0 && tempCounts2[0] == 0) {
                                result2 = false;
                            } else if (maxRun == 8 && maxRun >= pos + 2 && tempCounts[maxRun] == 0 && tempCounts2[maxRun] > 0) {
                                result1 = false;
                            }
                        } else if (hasIsolated1) {
                            result2 = false;
                        } else if (hasIsolated2) {
                            result1 = false;
                        }
                    }
                }
            }
            else if (tempCounts2[pos] == 1 && tempCounts[pos] == 1)
            {
                if (tempCounts2[minRun] == 0 && (pos == 0 || tempCounts[pos - 1] == 0) && tempCounts[maxRun] == 0) {
                    tempCounts2[pos] = 0;
                } else if (tempCounts2[maxRun] == 0 && tempCounts[minRun] == 0 && (pos == 8 || tempCounts[pos + 1] == 0)) {
                    tempCounts[pos] = 0;
                }
            }
            else if (tempCounts2[pos] == 0 && tempCounts[pos] == 0)
            {
                if (tempCounts2[maxRun] == 1 && tempCounts[maxRun] == 2) {
                    result1 = false;
                } else if (tempCounts2[minRun] == 1 && tempCounts[minRun] == 2) {
                    result1 = false;
                }
            }
        }

        boolean result = false;
        if (result1) {
            if (tempCounts2[pos] != 0 && (!hasConflict1[0] || tempCounts2[pos] < 2))
            {
                result = false;
                pos = 0;
            }
            else
            {
                result = true;
                // pos moves down by two only when the run reaches two places below it, so it never
                // drops below minRun.
                if (pos >= minRun + 2)
                {
                    pos -= 2;
                }
            }
        } else if (result2) {
            if (tempCounts[pos] == 0)
            {
                result = true;
                pos--;
            }
            else
            {
                result = false;
                pos = 0;
            }
        } else if (tempCounts2[pos] == 0 || tempCounts[pos] == 0) {
            boolean hasChance1 = false;
            boolean hasChance2 = false;
            if (tempCounts2[pos] == 0)
            {
                for (int i = pos - 1; i >= minRun && !hasChance1; i--)
                {
                    if ((tempCounts2[i] == 1 || tempCounts2[i] == 4) && (i == minRun || i > minRun && tempCounts2[i - 1] == 0)) {
                        hasChance1 = true;
                    }
                }

                for (int i = pos + 1; i <= maxRun && !hasChance2; i++)
                {
                    if ((tempCounts2[i] == 1 || tempCounts2[i] == 4) && (i == maxRun || i < maxRun && tempCounts2[i + 1] == 0)) {
                        hasChance2 = true;
                    }
                }

                if (!hasChance1 && !hasChance2) {
                    if (pos >= minRun + 2)
                    {
                        result = true;
                        pos -= 2;
                    }
                    else
                    {
                        result = true;
                    }
                } else {
                    result = false;
                    pos = 0;
                }
            }
            else if (tempCounts[pos] == 0)
            {
                for (int i = pos - 1; i >= minRun && !hasChance1; i--)
                {
                    if ((tempCounts[i] == 1 || tempCounts[i] == 4) && (i == minRun || i > minRun && tempCounts[i - 1] == 0)) {
                        hasChance1 = true;
                    }
                }

                for (int i = pos + 1; i <= maxRun && !hasChance2; i++)
                {
                    if ((tempCounts[i] == 1 || tempCounts[i] == 4) && (i == maxRun || i < maxRun && tempCounts[i + 1] == 0)) {
                        hasChance2 = true;
                    }
                }

                if (!hasChance1 && !hasChance2 && pos < minRun) {
                    result = true;
                    pos--;
                } else {
                    result = false;
                    pos = 0;
                }
            }
            else
            {
                result = false;
                pos = 0;
            }
        }
        else
        {
            result = false;
            pos = 0;
        }
        if (result) {
            // pos + type turns the suit position back into a kind index. For example, type 16 and
            // pos 2 give kind 18.
            loadSound(pos + type, seat);
        }

        return result;
    }

    private int peekTile(int seat) {
        return checkWinningShape(seat, false);
    }

    static void clearSelection(MahjongView view)
    {
        // -1 marks that nothing is selected.
        view.selectedIndex = -1;
    }

    private boolean canPon(int seat)
    {
        return checkWinningHand(seat, true, false);
    }
}
