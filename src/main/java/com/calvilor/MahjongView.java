package com.calvilor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;
import java.util.Timer;

public class MahjongView extends SurfaceView implements SurfaceHolder.Callback {
    // View dimension constants
    public static int boardWidth = 240;
    public static int boardHeight = 270;
    public static int boardHeight2 = 250;
    public static int HAND_GAP = 20;
    public static int tileWidth = 18;
    public static int tileHeight = 25;
    public static int TILE_WIDTH = 26;
    public static int TILE_HEIGHT = 36;
    public static int PLAYER_COUNT = 2;
    public static int rowCount = 13;
    public static int columnCount = 9;
    public static int BottomGap = 8;
    public static int OWN_HAND_X = 440;
    public static int OWN_HAND_Y = 38;
    public static int HAND_X = 122;
    public static int HAND_TOP = 10;
    static final Random random = new Random();

    // State and flags
    private Bitmap overlayBitmap;
    private Bitmap[] buttonBitmaps;
    private int viewWidth;
    private int viewHeight;
    private int lastDiscardIndex;
    private int pendingTile;
    private int callType;
    private int calledSeat;
    private boolean started;
    boolean handSorted;
    private int emptySlot;
    private int discardX;
    boolean active;
    int seatOrder;
    int currentSeat;
    private int dirtyX;
    int dirtyY;
    int meldCount;
    int scoreTotal;
    int claimCount;
    int cursorX;
    int cursorY;
    int bonusCount;
    int lastTile;

    // Helper objects
    private MahjongParadise game;
    TileSelector dialogState;
    TileSelectionOverlay actionPanel;
    SoundPlayer soundPlayer;

    // Objects
    private Bitmap backBitmap;
    private Bitmap frameBitmap;
    private Bitmap bufferBitmap;
    private Bitmap resultBitmap;
    private Bitmap bannerBitmap;
    private Bitmap[] diceBitmaps;
    private Bitmap hintBitmap;
    private Bitmap cursorBitmap;
    private Bitmap[] digitBitmaps;
    private Bitmap[] dragonBitmaps;
    private Bitmap numberBitmap;
    private Bitmap menuBitmap;
    private Bitmap buttonBitmap;
    private Bitmap pressedButtonBitmap;
    private Bitmap handBitmap;
    private Bitmap endBitmap;
    private Bitmap discardBitmap;
    private Bitmap huBitmap;

    // Boolean flags
    private boolean canKong;
    private boolean canPong;
    private boolean canChow;
    private boolean hasPickedUp;
    boolean historyActive;
    private int[] chowTiles;
    private byte[][] meldGroups;
    private int claimedIndex;
    private int drawIndex;
    private int drawSeat;
    private int[] meldCounts;
    boolean claimed;
    boolean selfDrawFlag;
    boolean animating;
    private int[] fanFlags;
    int fanCount;
    private int checkedTile;
    boolean waiting;
    private int digitWidth;
    private byte[][] discardTiles;
    boolean dealComplete;
    boolean roundEnded;
    private int[] bonusTiles;
    private int roundNumber;
    private int roundIndex;
    private int dealerStreak;
    private int drawnTile;
    int handCount;
    byte[] wall;
    /**
     * Per seat, 24 tile ids. Revealed sets are kept first, then concealed tiles, then empty
     * entries with -1.
     */
    byte[][] handTiles;
    /**
     * Per entry: 0 concealed, 1 revealed set, 2 exposed kong, 3 concealed kong, 4 empty.
     * Index-aligned with handTiles.
     */
    byte[][] tileStates;
    /**
     * Per tile id, the copies known to be exposed. Kongs set it to 4, and a chow adds the two
     * tiles taken from the hand.
     */
    int[] tileCounts;
    boolean revealHands;
    boolean autoDiscard;
    boolean canRon;
    boolean needsRedraw;
    int winScore;
    int fanTotal;
    private int pendingRestart;
    boolean autoOpen;
    boolean autoMode;
    boolean autoClaim;
    private boolean pendingEffect;
    boolean selfDrawTag;
    boolean showPadding;
    boolean historyLoaded;
    private int[] groupTypes;
    private int[] actionFlags;
    private int[] handCounts;
    int handSize;
    int difficulty;
    /**
     * Vertical lift of the fourth kong tile drawn over the middle one.
     */
    private int kongOffset;
    int checkSeat;
    int eatTimer;
    int eatDirection;
    private int baseScore;
    int[] scoreTable;
    private int[] chowCounts;
    boolean canSelfPick;
    boolean animationLocked;
    private boolean lockButtons;
    boolean lockInput;
    boolean keepSorted;
    boolean kongPending;
    boolean sameChoice;
    int eastOffset;
    private int roundWind;
    private int dealerSeat;
    private int discardLimit;
    private int chowChoice;
    private int hintTile;
    private int hintSeat;
    private int winnerSeat;
    private int loserSeat;
    private int timerTicks;
    private int frameCount;
    public Bitmap tileSheet;
    public Rect boardRect;
    int selectedIndex;
    boolean dealing;
    boolean discardEnabled;
    private int gameState = 1;
    protected int state = 1;
    private final Paint paint = new Paint();
    private int animationStep = 0;
    boolean[] autoPlay = new boolean[2];
    /**
     * Both players start at 1000.
     */
    private int[] scores = {1000, 1000};
    private boolean trackHovered = false;
    private boolean hintShown = false;
    private boolean hintToggled = false;
    boolean menuShown = false;
    /**
     * x offset of seat 1's concealed tiles past its melds. It is rewritten on every draw of that
     * seat.
     */
    int claimOffset = 0;
    private boolean buttonVisible = false;
    private boolean buttonPressed = false;

    // Button layout rects
    Rect buttonRect = new Rect();
    private Rect discardRect = new Rect();
    private Rect hintRect = new Rect();
    private Rect loseButtonRect = new Rect();
    private Timer[] timers = new Timer[5];
    private boolean[] timerRunning = new boolean[5];
    int[] shiftTable = {0, 6, 5, 4, 3};

    // Pending states
    boolean pendingCheck = false;
    private boolean pendingShow = false;
    private boolean pendingAction = false;
    private boolean dialogOpen = false;
    private boolean dialogActive = false;
    private int gameSpeed = 1;
    private AnimationLoop animator = new AnimationLoop(this);

    // Handler and tasks
    final Handler handler = new Handler();
    final Runnable drawTask = new ViewRefreshTask(this);
    final Runnable drawRunnable = new BoardDrawTask(this);
    final Runnable resetTask = new ViewResetTask(this);

    // Coordinate values
    public int infoLeft = 0;
    public int hoverIndex = 42;
    public int dragIndex = 146;
    public int pressedIndex = 106;
    public int scoreValueOffset = 174;
    public int scoreLineGap = 22;
    public int northX = 146;
    public int northY = 224;
    public int eastX = 174;
    public int eastY = 22;

    public int discardSouthX = 382;
    public int discardSouthY = 260;
    public int discardNorthX = 382;
    public int discardNorthY = 112;
    public int discardWestX = 32;
    public int discardWestY = 112;
    public int discardEastX = 32;
    public int discardEastY = 260;

    public int scoreSouthX = 382;
    public int scoreSouthY = 286;
    public int scoreNorthX = 382;
    public int scoreNorthY = 136;
    public int scoreWestX = 32;
    public int scoreWestY = 136;
    public int scoreEastX = 32;
    public int scoreEastY = 286;

    SurfaceHolder surfaceHolder;

    public MahjongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Get surface holder
        surfaceHolder = getHolder();
        // Registers this view for surface lifecycle callbacks.
        surfaceHolder.addCallback(this);
    }

    public MahjongView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Get surface holder
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }
    /**
     * Draw the status button in the middle of the board
     *
     */
    private void drawStatusButtons() {
        // Don't draw if dialogs are active
        if ((dialogState == null || !dialogState.redrawPending) &&
                (actionPanel == null || !actionPanel.active)) {
            // Create canvas to draw on
            Canvas canvas = new Canvas(bufferBitmap);

            // Determine which button to draw based on state
            int buttonIndex;
            // Priority: discard (2) over dealing (1) over idle (0).
            if (discardEnabled) {
                buttonIndex = 2;
            } else if (dealing) {
                buttonIndex = 1;
            } else {
                buttonIndex = 0;
            }

            // Calculate position
            int left = (MahjongParadise.screenWidth - buttonBitmaps[buttonIndex].getWidth()) / 2;
            int top = MahjongParadise.screenHeight / 2 - buttonBitmaps[buttonIndex].getHeight();

            // Restore the background under the button, then draw it
            restoreBackground(canvas, left, top,
                    buttonBitmaps[buttonIndex].getWidth(),
                    buttonBitmaps[buttonIndex].getHeight());
            canvas.drawBitmap(buttonBitmaps[buttonIndex], left, top, paint);

            // Draw frame
            drawFrame();
        }
    }

    /**
     * Count the concealed tiles of a seat and, if asked, check whether the
     * drawn tile makes a kong (1: four in hand, 2: added to a revealed set)
     *
     */
    private int checkKong(int seat, boolean checkDrawn) {
        // Reset tile count array
        for (int index = 0; index < 36; index++) {
            handCounts[index] = 0;
        }

        handSize = 0;

        // Count tiles in hand (only in-hand tiles)
        for (int index = 0; index < 24; index++) {
            if (tileStates[seat][index] == 0) {
                byte tile = handTiles[seat][index];
                if (tile <= 33) {
                    handCounts[tile] = handCounts[tile] + 1;
                    handSize++;
                } else {
                    // Remove flower tiles
                    tileStates[seat][index] = 4;
                }
            }
        }

        if (checkDrawn) {
            if (handCounts[drawnTile] == 4) {
                return 1;
            }
            // With exactly one copy concealed, a kong is possible only by adding it to a revealed
            // three of a kind. Returns 2 in that case, otherwise 0.
            if (handCounts[drawnTile] == 1) {
                int result = 0;
                for (int index = 0; index < 24; index++) {
                    if (tileStates[seat][index] == 1) {
                        byte first = handTiles[seat][index];
                        index++;
                        byte second = handTiles[seat][index];
                        index++;
                        byte third = handTiles[seat][index];
                        // Only the run of revealed sets at the front of the array is searched: the
                        // first entry that is not in state 1 ends the loop, and a set that starts
                        // with the drawn tile but is not three of a kind also ends it.
                        if (first != drawnTile) {
                            continue;
                        }
                        if (second != first || third != first) {
                            index = 24;
                            continue;
                        }
                        result = 2;
                    }
                    index = 24;
                }
                return result;
            }
        }

        return 0;
    }

    /**
     * Rearrange hand for a kong
     *
     */
    private void rebuildHand(int seat, byte kongState, boolean fromHand, int kongTile) {
        byte[] newTiles = new byte[24];
        byte[] newStates = new byte[24];

        if (fromHand) {
            // -1 means the drawn tile
            if (kongTile == -1) {
                kongTile = drawnTile;
            }
            int added = 0;
            int source = 0;
            int target = 0;
            while (source < 24 && target < 24) {
                if (tileStates[seat][source] == 0) {
                    // The four kong tiles go in just before the first concealed tile, so revealed
                    // sets stay at the front. If a revealed set was already upgraded below, added
                    // is non-zero and the kong is not written twice.
                    if (added == 0) {
                        // Put the four kong tiles before the concealed tiles
                        for (added = 0; added < 4; added++) {
                            newStates[target] = kongState;
                            newTiles[target] = (byte) kongTile;
                            target++;
                        }
                    }
                    // Concealed copies of the kong tile are dropped because the four just written
                    // replace them. The hand length stays the same: four out, four in.
                    if (handTiles[seat][source] != kongTile) {
                        newStates[target] = tileStates[seat][source];
                        newTiles[target] = handTiles[seat][source];
                        source++;
                        target++;
                        continue;
                    }
                    source++;
                    continue;
                }
                if (tileStates[seat][source] != 4) {
                    if (handTiles[seat][source] == kongTile) {
                        // A revealed set of the kong tile becomes four tiles
                        int count = 0;
                        while (count < 4) {
                            newStates[target] = 2;
                            newTiles[target] = handTiles[seat][source];
                            target++;
                            count++;
                            added++;
                        }
                        source += 3;
                        continue;
                    }
                    newStates[target] = tileStates[seat][source];
                    newTiles[target] = handTiles[seat][source];
                    source++;
                    target++;
                    continue;
                }
                newStates[target] = 4;
                newTiles[target] = -1;
                source++;
                target++;
            }
            // When the kong comes from the hand, all four copies become known only if three were
            // already counted or the kong is exposed (state 2). A concealed kong otherwise leaves
            // the counts unchanged.
            if (tileCounts[kongTile] == 3 || kongState == 2) {
                tileCounts[kongTile] = 4;
            }
        } else {
            // Kong on the last discarded tile
            int discardTile = this.lastTile;
            int added = 0;
            int source = 0;
            int target = 0;
            while (source < 24 && target < 24) {
                if (tileStates[seat][source] == 0) {
                    if (added == 0) {
                        // The three concealed copies of the discard are dropped further on.
                        // Together with the discard they make the four exposed kong tiles written
                        // here.
                        for (; added < 4; added++) {
                            newStates[target + added] = 2;
                            newTiles[target + added] = (byte) discardTile;
                        }
                        target += 4;
                    }
                    if (handTiles[seat][source] != discardTile) {
                        newStates[target] = tileStates[seat][source];
                        newTiles[target] = handTiles[seat][source];
                        source++;
                        target++;
                        continue;
                    }
                    source++;
                    continue;
                }
                if (tileStates[seat][source] != 4) {
                    newStates[target] = tileStates[seat][source];
                    newTiles[target] = handTiles[seat][source];
                    source++;
                    target++;
                    continue;
                }
                newStates[target] = 4;
                newTiles[target] = -1;
                source++;
                target++;
            }
            tileCounts[discardTile] = 4;
        }

        // Copy result back to data structures
        for (int index = 0; index < 24; index++) {
            tileStates[seat][index] = newStates[index];
            handTiles[seat][index] = newTiles[index];
        }
    }

    /**
     * Make a chow starting at the given tile with the last discarded tile
     *
     */
    private void applyChow(int firstTile, int seat) {
        byte[] newTiles = new byte[24];
        byte[] newStates = new byte[24];

        // Refreshes handCounts from the concealed tiles before the run is taken out of them.
        checkKong(seat, false);

        // Adding the discard and then removing the run leaves handCounts holding only the tiles
        // that stay concealed.
        handCounts[lastTile]++;

        int lastOfRun = firstTile + 2;

        for (int offset = 0; offset < 3; offset++) {
            handCounts[firstTile + offset] = handCounts[firstTile + offset] - 1;
        }

        int source = 0;
        int target = 0;

        while (source < 24 && target < 24) {
            if (tileStates[seat][source] == 0) {
                for (int offset = 0; offset < 3; offset++) {
                    newStates[target] = 1;
                    newTiles[target] = (byte) (firstTile + offset);
                    target++;
                }

                // Put the claimed tile in the middle of the run
                if (firstTile == lastTile) {
                    newTiles[target - 3] = newTiles[target - 2];
                    newTiles[target - 2] = (byte) lastTile;
                    tileCounts[lastTile + 1]++;
                    tileCounts[lastTile + 2]++;
                } else if (lastOfRun == lastTile) {
                    newTiles[target - 1] = newTiles[target - 2];
                    newTiles[target - 2] = (byte) lastTile;
                    tileCounts[lastTile - 1]++;
                    tileCounts[lastTile - 2]++;
                } else {
                    tileCounts[lastTile + 1]++;
                    tileCounts[lastTile - 1]++;
                }

                // Rest of the concealed tiles, sorted
                for (int tile = 0; tile < 36; tile++) {
                    if (handCounts[tile] > 0) {
                        int count = handCounts[tile];
                        for (int copy = 0; copy < count; copy++) {
                            newStates[target] = 0;
                            newTiles[target] = (byte) tile;
                            target++;
                        }
                    }
                }

                for (; target < 24; target++) {
                    newStates[target] = 4;
                    newTiles[target] = -1;
                }
                continue;
            }
            if (tileStates[seat][source] != 4) {
                newStates[target] = tileStates[seat][source];
                newTiles[target] = handTiles[seat][source];
                source++;
                target++;
            }
        }

        for (int index = 0; index < 24; index++) {
            tileStates[seat][index] = newStates[index];
            handTiles[seat][index] = newTiles[index];
        }
    }

    /**
     * Draw a player's hand
     *
     */
    private void drawPlayerTiles(int seat, boolean showWin, boolean fullView, boolean highlight, int highlightIndex, int highlightSlot) {
        int removedIndex = -1;
        Canvas canvas = new Canvas(bufferBitmap);
        boolean reveal;
        if (!revealHands && !showWin) {
            reveal = false;
        } else {
            reveal = true;
        }

        if (showWin) {
            if (fullView) {
                canvas.drawBitmap(backBitmap, 0.0F, 0.0F, paint);
            }

            // Take the drawn tile out of the hand while it is drawn apart
            if (claimedIndex == -1 && seat == currentSeat) {
                for (int index = 23; index >= 0; index--) {
                    if (tileStates[seat][index] == 0 && handTiles[seat][index] == drawnTile) {
                        tileStates[seat][index] = 4;
                        handTiles[seat][index] = -1;
                        removedIndex = index;
                        index = -1;
                    }
                }
            }
        }

        if (seat == 4 && lastTile >= 0) {
            drawTileImage(canvas, cursorX, cursorY, lastTile);
        }

        // Tile states: 0 concealed, 1 revealed set, 2 exposed kong, 3 concealed kong, 4 empty with
        // tile -1. Only the first 20 entries are drawn.
        if (seat == 0 || fullView) {
            restoreBackground(canvas, OWN_HAND_X, OWN_HAND_Y, tileWidth * 16, tileHeight);
            int gap = 0;
            int meldSlots = 0;
            int handSlots = 0;
            int lastRight = 0;

            for (int index = 0; index < 20; index++) {
                byte tile = handTiles[seat][index];
                if (tile <= 33) {
                    byte tileState = tileStates[seat][index];
                    if (tileState == 0) {
                        if (reveal || fullView || highlight && highlightIndex == index) {
                            int x;
                            int y;
                            if (fullView) {
                                x = OWN_HAND_X + gap + tileWidth * handSlots;
                                y = tileHeight / 4;
                            } else {
                                x = OWN_HAND_X + gap + tileWidth * handSlots;
                                y = OWN_HAND_Y;
                            }
                            lastRight = tileWidth + x;
                            drawTileImage(canvas, x, y, tile);
                        }
                        handSlots++;
                        if (fullView) {
                            meldSlots++;
                        }
                    } else if (tileState == 1) {
                        int x;
                        int y;
                        if (fullView) {
                            x = OWN_HAND_X + tileWidth * handSlots;
                            y = tileHeight / 4;
                        } else {
                            x = OWN_HAND_X + tileWidth * meldSlots;
                            y = OWN_HAND_Y;
                        }
                        drawTileImage(canvas, x, y, tile);
                        if (fullView) {
                            gap = tileWidth / 4;
                            handSlots++;
                        } else {
                            meldSlots++;
                            // Outside the full view, concealed tiles start after all meld tiles
                            // plus a quarter-tile space. Example: tileWidth 18 and six meld tiles
                            // give a gap of 108 + 4 = 112.
                            gap = tileWidth * meldSlots + tileWidth / 4;
                        }
                    } else {
                        if (tileState == 2) {
                            int x;
                            int y;
                            if (fullView) {
                                x = OWN_HAND_X + tileWidth * handSlots;
                                y = tileHeight / 4;
                            } else {
                                x = OWN_HAND_X + tileWidth * meldSlots;
                                y = OWN_HAND_Y;
                            }
                            // Exposed kong: the fourth tile lies on the middle one
                            for (int part = 0; part < 3; part++) {
                                drawTileImage(canvas, x, y, tile);
                                if (part == 1) {
                                    drawTileImage(canvas, x, y - kongOffset, tile);
                                }
                                x += tileWidth;
                            }
                            if (fullView) {
                                gap = tileWidth / 4;
                                handSlots += 3;
                            } else {
                                meldSlots += 3;
                                gap = tileWidth * meldSlots + tileWidth / 4;
                            }
                            index += 3;
                            continue;
                        }
                        if (tileState == 3) {
                            int x;
                            int y;
                            if (fullView) {
                                x = OWN_HAND_X + tileWidth * handSlots;
                                y = tileHeight / 4;
                            } else {
                                x = OWN_HAND_X + tileWidth * meldSlots;
                                y = OWN_HAND_Y;
                            }
                            // Concealed kong
                            for (int part = 0; part < 3; part++) {
                                drawTileImage(canvas, x, y, 34);
                                if (part == 1) {
                                    if (reveal) {
                                        drawTileImage(canvas, x, y - kongOffset, tile);
                                    } else {
                                        drawTileImage(canvas, x, y - kongOffset, 35);
                                    }
                                }
                                x += tileWidth;
                            }
                            if (fullView) {
                                gap = tileWidth / 4;
                                handSlots += 3;
                            } else {
                                meldSlots += 3;
                                gap = tileWidth * meldSlots + tileWidth / 4;
                            }
                            index += 3;
                        }
                    }
                }
            }

            if (showWin) {
                int winTile;
                if (claimedIndex >= 0) {
                    winTile = this.lastTile;
                } else {
                    winTile = drawnTile;
                }
                // The winning tile is drawn a quarter tile to the right of the last concealed tile
                // drawn. If no concealed tile was drawn, lastRight stays 0.
                if (fullView) {
                    handSlots++;
                    drawTileImage(canvas, lastRight + tileWidth / 4, tileHeight / 4, winTile);
                } else {
                    drawTileImage(canvas, lastRight + tileWidth / 4, OWN_HAND_Y, winTile);
                }
            }

            // Hidden hand: draw tile backs
            if (!reveal && !fullView && handSlots > 0) {
                int x = OWN_HAND_X + gap;
                int y = OWN_HAND_Y;
                for (int slot = 0; slot < handSlots; slot++) {
                    if (!dealComplete && slot == handSlots - 1) {
                        restoreBackground(canvas, x, y, tileWidth, tileHeight);
                        x = tileWidth / 4 + x;
                    }
                    // Only the highlighted slot shows the face of the tile at highlightIndex.
                    if (highlight && highlightSlot == slot) {
                        drawTileImage(canvas, x, y, handTiles[seat][highlightIndex]);
                    } else {
                        drawTileImage(canvas, x, y, 36);
                    }
                    x += tileWidth;
                }
                if (!dealComplete) {}
            }
        } else if (seat == 1 && !fullView) {
            restoreBackground(canvas, HAND_X, HAND_TOP - BottomGap, TILE_WIDTH * 15, TILE_HEIGHT + BottomGap);
            int meldSlots = 0;
            int handSlots = 0;
            int lastRight = 0;

            for (int index = 0; index < 20; index++) {
                byte tile = handTiles[seat][index];
                if (tile <= 33) {
                    byte tileState = tileStates[seat][index];
                    if (tileState == 0) {
                        int x = HAND_X + TILE_WIDTH * handSlots;
                        int y = HAND_TOP;
                        // claimOffset is a field set while drawing this seat's melds. Melds come
                        // before the concealed tiles, so it is current by the time it is used
                        // here.
                        if (meldSlots > 0) {
                            x += claimOffset;
                        }
                        // Leave a gap before the last drawn tile
                        if (!dealComplete && !showWin && tileStates[seat][index + 1] == 4) {
                            handSlots++;
                            x += TILE_WIDTH / 4;
                        }
                        lastRight = TILE_WIDTH + x;
                        drawTileSprite(canvas, x, y, tile);
                        handSlots++;
                    } else if (tileState == 1) {
                        drawTileImage(canvas, HAND_X + tileWidth * meldSlots, HAND_TOP, tile);
                        meldSlots++;
                        claimOffset = tileWidth * meldSlots + tileWidth / 4;
                    } else {
                        if (tileState == 2) {
                            int x = HAND_X + tileWidth * meldSlots;
                            int y = HAND_TOP;
                            for (int part = 0; part < 3; part++) {
                                drawTileImage(canvas, x, y, tile);
                                if (part == 1) {
                                    drawTileImage(canvas, x, y - kongOffset, tile);
                                }
                                x += tileWidth;
                            }
                            meldSlots += 3;
                            claimOffset = tileWidth * meldSlots + tileWidth / 4;
                            index += 3;
                            continue;
                        }
                        if (tileState == 3) {
                            int x = HAND_X + tileWidth * meldSlots;
                            int y = HAND_TOP;
                            for (int part = 0; part < 3; part++) {
                                drawTileImage(canvas, x, y, 35);
                                if (part == 1) {
                                    drawTileImage(canvas, x, y - kongOffset, tile);
                                }
                                x += tileWidth;
                            }
                            meldSlots += 3;
                            claimOffset = tileWidth * meldSlots + tileWidth / 4;
                            index += 3;
                        }
                    }
                }
            }

            if (showWin) {
                int winTile = claimedIndex >= 0 ? this.lastTile : drawnTile;
                drawTileSprite(canvas, lastRight + TILE_WIDTH / 4, HAND_TOP, winTile);
            }
        }

        if (showWin) {
            needsRedraw = false;
            // Put the drawn tile back into the hand
            if (claimedIndex == -1 && seat == currentSeat && removedIndex >= 0 && removedIndex < 24) {
                tileStates[seat][removedIndex] = 0;
                handTiles[seat][removedIndex] = (byte) drawnTile;
            }
        }
    }

    /**
     * Draw a bitmap over the dimmed board
     *
     */
    private void drawOverlay(Bitmap bitmap) {
        Canvas canvas = new Canvas(bufferBitmap);

        // Draw background
        canvas.drawBitmap(backBitmap, 0.0F, 0.0F, paint);
        // Alpha 128 darkens the board to about half brightness behind the centred bitmap.
        canvas.drawARGB(128, 0, 0, 0);

        // Draw the bitmap centred on the screen
        canvas.drawBitmap(bitmap,
                (MahjongParadise.screenWidth - bitmap.getWidth()) / 2,
                (MahjongParadise.screenHeight - bitmap.getHeight()) / 2,
                paint);

        // Draw continue prompt
        canvas.drawBitmap(overlayBitmap, loseButtonRect.left, loseButtonRect.top, paint);
    }


    /**
     * Draw a large tile from the sprite sheet
     *
     */
    private void drawTileSprite(Canvas canvas, int x, int y, int tileId) {
        // Ids outside 0..36 draw nothing. The sheet is a single row, so the id picks the column.
        // Example: id 3 at TILE_WIDTH 26 reads x 78 to 104.
        if (tileId >= 0 && tileId < 37) {
            // Source rect in sprite sheet
            int srcLeft = TILE_WIDTH * tileId;
            Rect src = new Rect(srcLeft, 0, TILE_WIDTH + srcLeft, TILE_HEIGHT);

            // Destination rect on canvas
            Rect dst = new Rect(x, y, TILE_WIDTH + x, TILE_HEIGHT + y);

            // Draw the tile
            canvas.drawBitmap(tileSheet, src, dst, paint);
        }
    }

    /**
     * Copy an area of the background bitmap back onto the canvas
     *
     */
    private void restoreBackground(Canvas canvas, int left, int top, int width, int height) {
        // Source and destination are the same rect, so backBitmap must share the buffer's
        // coordinates.
        Rect src = new Rect(left, top, left + width, top + height);
        Rect dst = new Rect(left, top, left + width, top + height);
        canvas.drawBitmap(backBitmap, src, dst, paint);
    }

}
