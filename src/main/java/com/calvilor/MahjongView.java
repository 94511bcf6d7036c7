/*
 * Runs a two-seat mahjong table on a SurfaceView. It builds and deals a 136-tile wall, plays seat
 * 0 itself through runComputerTurn and discardTile, and lets seat 1 play by touch and through the
 * action-panel callbacks (advanceTurn, declarePong, resolveChow, declareKong, declareWin and
 * endTurn). Each hand lives in handTiles and tileStates, 24 slots per seat, and most checks first
 * refill the shared heldCounts table, so what it holds depends on the last method that filled it.
 * Wins are found by splitting per-suit counts into sets and one pair, scored as bits in fanFlags,
 * and settled on a result screen that moves points and saves progress to the game's preferences.
 * Drawing goes into bufferBitmap and drawFrame copies it to the surface; setGame, then init, then
 * createMenu and createActionPanel must run before play, and setGameState(2) starts the turn loop
 * that turnHandler keeps rescheduling.
 */
package com.calvilor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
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
    /**
     * These values are defaults only. init recomputes smallTileWidth, smallTileHeight, TILE_WIDTH
     * and TILE_HEIGHT from the tile sheets, and derives COMPUTER_HAND_X, COMPUTER_HAND_Y, HAND_X
     * and HAND_TOP from the background size, so drawing and hit-testing must not run before init.
     */
    public static int smallTileWidth = 18;
    public static int smallTileHeight = 25;
    public static int TILE_WIDTH = 26;
    public static int TILE_HEIGHT = 36;
    public static int PLAYER_COUNT = 2;
    public static int rowCount = 13;
    /**
     * The result screen lists entries one per line up to columnCount (9). From the tenth entry on,
     * each line shows a running total instead of a single value.
     */
    public static int columnCount = 9;
    /**
     * Pixel gap that init uses to place seat 0's row just below the middle of the view and seat
     * 1's hand just above the bottom edge; onDraw also uses it to lift the raised tile.
     */
    public static int margin = 8;
    public static int COMPUTER_HAND_X = 440;
    public static int COMPUTER_HAND_Y = 38;
    public static int HAND_X = 122;
    public static int HAND_TOP = 10;
    /**
     * One shared generator, used both for shuffling the wall and for the random choices in
     * runComputerTurn.
     */
    static final Random random = new Random();

    // State and flags
    private Bitmap okButtonBitmap;
    /**
     * Three pictures copied from game.girlImages in init and again in showRoundResult.
     * drawStatusButtons shows index 2 when discardEnabled is set, 1 when dealing is set, and 0
     * otherwise.
     */
    private Bitmap[] girlBitmaps;
    private int viewWidth;
    private int viewHeight;
    /**
     * Seat that made the last discard, or -1 after resetBoard, init and advanceRound.
     * runComputerTurn looks for claims only while it is 0 or more.
     */
    int lastDiscardSeat;
    /**
     * Toggles between 0 and 1 each time both seats have dealt (advanceRound). discardTile keeps a
     * lone honour equal to it, and evaluateHand flags a three-of-a-kind of it.
     */
    private int prevailingWind;
    /**
     * 0 when the wall ran out, 1 when the win came on a tile the winner drew (drawnTile), and 2
     * when it came on lastTile. evaluateHand picks the winning tile from this value.
     */
    private int winType;
    private int calledSeat;
    private boolean started;
    /**
     * True while seat 1 must choose a discard. Touches on the hand row and the raised-tile drawing
     * in onDraw act only then.
     */
    boolean awaitingDiscard;
    /**
     * First concealed slot of seat 1 while a chow or kong choice is shown. The choice arrays hold
     * column offsets from this slot.
     */
    private int concealedStart;
    /**
     * True between hands. dealNewRound deals only while it is set, onTouch then handles the result
     * screen, and onDraw hides the wall counter.
     */
    boolean handFinished;
    int seatOrder;
    /**
     * Seat whose turn it is. Seat 0 is played by runComputerTurn and discardTile, seat 1 by touch.
     */
    int currentSeat;
    private int dirtyX;
    int dirtyY;
    /**
     * Number of rows filled in meldTiles. checkWinningHand resets it to 0; its split of the hand
     * and evaluateHand append rows.
     */
    int meldCount;
    /**
     * Set by scoreHand to handFans * pointsPerFan. The result screen works out its own payment
     * from handFans and basePayment.
     */
    int scoreTotal;
    /**
     * Last result of takeTile: 0, 1 when all four copies of the drawn tile are concealed, or 2
     * when the drawn tile matches a revealed three-of-a-kind.
     */
    int drawnKongType;
    /**
     * Top-left of the spot where the next discard is stamped on the board. It moves one small tile
     * after each unclaimed discard and wraps inside boardRect.
     */
    int cursorX;
    int cursorY;
    /**
     * Counted by evaluateHand. It rises when the dealer wins or the hand is drawn; when the other
     * seat wins, its value moves to endedDealerStreak and it restarts at 0.
     */
    int dealerRepeats;
    /**
     * Tile code of the last discard, or -1 when there is none. Claim checks, applyChow, applyPong
     * and the discard drawing all read it.
     */
    int lastTile;

    // Helper objects
    private MahjongParadise game;
    /**
     * Chow choice picker. While its redrawPending is set, touches go to it and drawStatusButtons
     * draws nothing.
     */
    TileSelector chowSelector;
    /**
     * Panel of claim buttons, filled by checkClaims. While it is active it receives every touch.
     */
    TileSelectionOverlay actionPanel;
    SoundPlayer soundPlayer;

    // Objects
    private Bitmap backBitmap;
    private Bitmap scoreBoardBitmap;
    private Bitmap bufferBitmap;
    private Bitmap endBitmap;
    private Bitmap gameOverBitmap;
    private Bitmap[] diceBitmaps;
    private Bitmap lostBitmap;
    private Bitmap championBitmap;
    private Bitmap[] digitBitmaps;
    private Bitmap[] actionBitmaps;
    private Bitmap earnChipBitmap;
    private Bitmap dashBitmap;
    private Bitmap buttonBitmap;
    private Bitmap pressedButtonBitmap;
    private Bitmap handBitmap;
    private Bitmap pickerBitmap;
    private Bitmap discardBitmap;
    private Bitmap supportBitmap;

    // Boolean flags
    private boolean claimAsPong;
    boolean canPong;
    /**
     * The show* flags record which options checkClaims offers seat 1. Every action clears them
     * before it calls checkClaims again.
     */
    boolean showKongButton;
    private boolean hasPickedUp;
    boolean historyActive;
    /**
     * Three indexes into diceBitmaps, drawn side by side by onDraw while diceRolling is set.
     */
    int[] diceValues;
    /**
     * Seat that claims lastTile, or -1 when the tile in play was drawn from the wall (takeTile
     * sets -1). drawPlayerTiles uses it to pick the winning tile.
     */
    private int claimingSeat;
    /**
     * Next index taken from the front of the wall. Dealing leaves it at 26, and each front draw
     * adds one.
     */
    int drawIndex;
    /**
     * Index into actionBitmaps of the announcement that onDraw shows for one frame.
     */
    private int announcedAction;
    /**
     * Set when a discard is claimed. evaluateHand skips its word-0 early-hand bits while it is
     * set, and resetBoard clears it.
     */
    boolean claimed;
    boolean selfDrawFlag;
    /**
     * True while seat 1 is choosing which chow or which concealed kong to make; onTouch then maps
     * taps on the hand row to those choices.
     */
    boolean choosingMeld;
    /**
     * Six words of fan bits. evaluateHand sets them, scoreHand drops overlapping bits and sums
     * scoreTable over the rest, and onTouch lists them on the result screen.
     */
    private int[] fanFlags;
    /**
     * Fixed part of every payment, 100 after init.
     */
    int basePayment;
    private int checkedTile;
    boolean waiting;
    private int digitWidth;
    /**
     * Set by sortHand and cleared right after a draw. While it is false the drawn tile is drawn a
     * quarter tile apart, and columnAt gives that last slot special handling.
     */
    boolean dealComplete;
    boolean roundEnded;
    private int roundNumber;
    /**
     * Level saved under KEY_GIRL. It indexes timeLimits and turns timers off at 0 (startTimer).
     * The dealerCounter thresholds on the result screen move it, and reaching 5 ends the game in
     * showRoundResult.
     */
    int roundIndex;
    /**
     * Saved under KEY_DRESS and shown, plus one, as the second number of drawRoundInfo. After each
     * result it takes the value of dealerCounter.
     */
    private int dealerStreak;
    /**
     * Tile taken by the last takeTile call.
     */
    private int drawnTile;
    int handCount;
    /**
     * 136 tile codes, four copies of each kind 0..33, filled and shuffled by dealNewRound. Draws
     * come from the front with drawIndex and from the back with wallBackIndex.
     */
    byte[] wall;
    /**
     * Per seat, 24 slots of tile codes, with -1 in empty slots; tileStates gives the state of each
     * slot.
     */
    byte[][] handTiles;
    /**
     * Per seat, the state of each slot: 0 concealed, 1 part of a revealed three-tile set, 2
     * exposed four-tile set, 3 concealed four-tile set, 4 empty. A four-tile set takes four
     * consecutive slots and a three-tile set three.
     */
    byte[][] tileStates;
    /**
     * Copies of each tile code already in view: discards, revealed sets and exposed four-tile
     * sets. discardTile's scoring and some fan tests read it; dealNewRound zeroes it.
     */
    int[] tileCounts;
    /**
     * When set, drawPlayerTiles shows seat 0's concealed faces instead of tile backs.
     */
    boolean revealHands;
    boolean autoDiscard;
    boolean canRon;
    boolean discardPending;
    int winScore;
    int fanTotal;
    boolean autoOpen;
    /**
     * True while seat 1 is offered a win on its own drawn tile. declareWin then scores winType 1,
     * and endTurn clears it when the player passes.
     */
    boolean selfDrawWinOffered;
    boolean autoClaim;
    private boolean pendingEffect;
    boolean selfDrawTag;
    boolean showPadding;
    boolean historyLoaded;
    private int[] actionFlags;
    /**
     * Scratch count per tile code, refilled by checkKong, checkWinningHand, canDeclareKong and
     * evaluateHand. Several methods read whatever the last of these left, so the order of calls
     * matters.
     */
    private int[] heldCounts;
    /**
     * Concealed tile count set by checkKong. evaluateHand overwrites it with its own tally.
     */
    int handSize;
    /**
     * Raised by advanceRound every hand. Once it reaches 2 and the game's ad is not hidden, the
     * support dialog is shown and the counter drops back to 1.
     */
    int supportPromptCounter;
    /**
     * Upward shift of the fourth tile drawn on top of a four-tile set. init sets screenHeight * 4
     * / 320, which is 6 px on a 480 px screen.
     */
    private int kongOffset;
    int checkSeat;
    int passTimerTicks;
    int eatDirection;
    /**
     * Points per fan, 50 after init.
     */
    private int pointsPerFan;
    /**
     * Fan value for each index, filled by init. Index 91 holds the value for word-5 bit 8.
     */
    int[] scoreTable;
    /**
     * Up to three chow choices. resolveChow first stores tile codes here, then turns them into
     * column offsets from concealedStart, with -1 in unused entries.
     */
    private int[] chowChoiceColumns;
    boolean showDrawButton;
    boolean animationLocked;
    private boolean lockButtons;
    /**
     * Set when a hand ends. The next tap runs scoreHand before the result screen is built.
     */
    boolean scorePending = false;
    boolean keepSorted;
    /**
     * True while seat 1 is offered a kong from four concealed copies, rather than from the drawn
     * tile.
     */
    boolean handKongOffered;
    boolean sameChoice;
    /**
     * Dice sum. dealNewRound uses it in the swap count and then folds it into 1..4.
     */
    int diceTotal;
    private int roundWind;
    /**
     * Seat that deals this hand; advanceRound alternates it between 0 and 1.
     */
    int dealerSeat;
    private int discardLimit;
    private int chowChoice;
    private int hintTile;
    private int hintSeat;
    private int winnerSeat;
    private int loserSeat;
    private int timerTicks;
    private int frameCount;
    /**
     * Large tile sprites: 37 cells of TILE_WIDTH side by side.
     */
    public Bitmap tileSheet;
	/**
	 * Area where discards are stamped. init sets it to 15 small tiles wide and 3 high, centred in
	 * bounds.
	 */
	Rect boardRect = new Rect();
    int selectedIndex;
    boolean dealing;
    boolean discardEnabled;
    /**
     * Turn-loop state. runComputerTurn acts only in state 2, and setGameState schedules a turn
     * when state 2 is entered.
     */
    int gameState = 1;
    protected int state = 1;
    private final Paint paint = new Paint();
    private int animationStep = 0;
    /**
     * Per seat. When set, discardTile gives up the first duplicate or non-terminal suit single it
     * finds, before any scoring.
     */
    boolean[] autoPlay = new boolean[2];
    /**
     * Points of each seat; setGame replaces them with saved values (2000 if none are saved).
     */
    private int[] pointsLeft = {1000, 1000};
    private boolean trackHovered = false;
    boolean hintShown = false;
    private boolean hintToggled = false;
    boolean menuShown = false;
    /**
     * Pixels by which seat 1's concealed tiles start to the right of HAND_X, since revealed sets
     * are drawn first. drawPlayerTiles updates it and touch hit-testing subtracts it.
     */
    int claimOffset = 0;
    /**
     * The result screen's continue button is live; a tap inside buttonRect is acted on only while
     * this is set.
     */
    private boolean buttonVisible = false;
    /**
     * The OK button of the current overlay is live; a tap inside okButtonRect is acted on only
     * while this is set.
     */
    private boolean okButtonActive = false;

    // Button layout rects
    Rect buttonRect = new Rect();
    private Rect discardRect = new Rect();
    private Rect hintRect = new Rect();
    private Rect okButtonRect = new Rect();
    /**
     * One timer slot per index; this class starts only 0 (discard), 1 (pass) and 2 (draw).
     * timerRunning keeps stopTimer from cancelling a slot that was never started.
     */
    private Timer[] timers = new Timer[5];
    private boolean[] timerRunning = new boolean[5];
    /**
     * Ticks allowed per action, indexed by roundIndex. startTimer does nothing while roundIndex is
     * 0, so level 0 has no countdown.
     */
    int[] timeLimits = {0, 6, 5, 4, 3};

    // Pending states
    boolean pendingCheck = false;
    private boolean pendingShow = false;
    private boolean pendingAction = false;
    private boolean outOfPoints = false;
    private boolean dialogActive = false;
    private int gameSpeed = 1;
    /**
     * Queues the next runComputerTurn. setGameState and the end of runComputerTurn call
     * scheduleTurn.
     */
    private MahjongViewHandler turnHandler = new MahjongViewHandler(this);

    // Handler and tasks
    final Handler handler = new Handler();
    /**
     * Runnables posted to handler: tickTimer posts drawTask after a timed discard, and resume
     * posts drawRunnable.
     */
    final Runnable drawTask = new ViewRefreshTask(this);
    final Runnable drawRunnable = new BoardDrawTask(this);
    final Runnable resetTask = new ViewResetTask(this);

    // Coordinate values
    public int infoLeft = 0;
    public int hoverIndex = 42;
    public int dragIndex = 146;
    public int pressedIndex = 106;
    /**
     * Result-screen layout. onTouch replaces this field and the position fields around it with
     * values scaled from a 320x480 design before it draws the score board.
     */
    public int scoreValueOffset = 174;
    public int scoreLineGap = 22;
    public int totalX = 146;
    public int totalY = 224;
    public int eastX = 174;
    public int eastY = 22;

    /**
     * Defaults only; the result screen recomputes these payment and points positions relative to
     * the score board.
     */
    public int seat0PaymentX = 382;
    public int seat0PaymentY = 260;
    public int seat1PaymentX = 382;
    public int seat1PaymentY = 112;
    public int discardWestX = 32;
    public int discardWestY = 112;
    public int discardEastX = 32;
    public int discardEastY = 260;

    public int seat0PointsX = 382;
    public int seat0PointsY = 286;
    public int seat1PointsX = 382;
    public int seat1PointsY = 136;
    public int scoreWestX = 32;
    public int scoreWestY = 136;
    public int scoreEastX = 32;
    public int scoreEastY = 286;

    /**
     * Holder of this view's surface. drawFrame locks its canvas and holds the holder's lock while
     * onDraw runs.
     */
    SurfaceHolder surfaceHolder;
    boolean canDiscard;
    /**
     * Seat that pays the winner: 1 or 0 as set by the winning path, or -1 when no win was scored.
     */
    private int payingSeat;
    /**
     * Shared with analyzeSuit and canFormPairSets, which set these flags but never clear them;
     * checkWinningHand resets them before each group.
     */
    private boolean groupFailed;
    private boolean pairTaken;
    private boolean hasWait;
    boolean flagSet;
    /**
     * Total fans of the last scored hand. The payment is basePayment + handFans * pointsPerFan.
     */
    private int handFans;
    /**
     * Discards made this hand. dealNewRound zeroes it and each discard adds one.
     */
    int discardTotal;
    /**
     * True while seat 1 may act; onTouch ignores taps on the hand otherwise.
     */
    boolean humanTurn;
    boolean showChowButton;
    boolean showPongButton;
    boolean showHuButton;
    boolean showPassButton;
    /**
     * Nine counts of the suit being split. analyzeSuit, canFormPairSets and formSets use them up
     * in place.
     */
    private int[] suitCounts;
    /**
     * Column of seat 1's hand that is shown lifted above the row, or -1 for none. Tapping the same
     * column again discards that tile.
     */
    int raisedColumn;
    int discardTimerTicks;
    int drawTimerTicks;
    /**
     * resultReady means scoreHand found a win that is still to be shown; pointsPaid records that
     * the result screen has already moved the points.
     */
    boolean resultReady;
    boolean pointsPaid;
    /**
     * declareWin copies it into kongReplacementWin. It is cleared when seat 1 discards and on
     * advanceTurn's plain-draw path.
     */
    boolean discardLocked;
    /**
     * While set, tickTimer advances no counter; pause sets it and resume clears it.
     */
    boolean paused;
 	// Remainder of the tile count of each group (honors and three suits) modulo 3.
 	private int[] suitRemainders;
 	// Per player and group: 1 = only sets, 2 = sets and the pair.
 	private byte[][] suitStates;
 	/**
 	 * Six rows of one set each: up to four tile codes, padded with -1. A pair uses two codes.
 	 */
 	private byte[][] meldTiles;
 	protected int mode = 1;
 	/**
 	 * Per seat; set by checkWinningHand when ten or more honours and suit-end tiles are each held
 	 * once.
 	 */
 	boolean[] nearThirteenOrphans = new boolean[2];
	/**
	 * Back end of the wall. takeTile with fromFront false reads here and counts down from 135. The
	 * wall counts as exhausted once fewer than 70 positions separate it from drawIndex.
	 */
	int 		wallBackIndex;
	/**
	 * Small tile sprites: 37 cells of smallTileWidth side by side. They are used for seat 0's row,
	 * revealed sets and discards on the board.
	 */
	private Bitmap smallTileSheet;
	private int announceX;
	private int announceY;
	/**
	 * Set by announceSeat and cleared by onDraw after the announcement has been drawn once.
	 */
	private boolean announcePending=false;
   /**
    * Dealer streak that has just ended. scoreHand and the result screen add endedDealerStreak - 1
    * fans when payingSeat is the dealer.
    */
   private int endedDealerStreak;
   /**
    * Board rectangle centred in the lower half of the view, computed in init from boardBitmap.
    */
   public Rect bounds;
 private Bitmap wonBitmap;
 /**
  * True while seat 1 is offered a kong that uses its drawn tile.
  */
 boolean drawnKongOffered;
 /**
  * Up to four concealed kong choices for seat 1. canDeclareKong stores tile codes here, and
  * declareKong turns them into column offsets.
  */
 private int[] kongChoiceColumns;
 int tickCount;
 boolean updatePending;
 boolean refreshPending;
 /**
  * Moves +1 when seat 1 did not pay and -1 when it did. At 4, roundIndex goes up; below 0, it goes
  * down. Its value is saved as dealerStreak.
  */
 private int dealerCounter = 0;
 /**
  * Passed to scoreHand as its flag and on to evaluateHand, where, with winType 1, it chooses
  * between word-3 bit 0x4000 and word-5 bit 0x1000.
  */
 private boolean kongReplacementWin = false;
 /**
  * These two flags choose which overlay the continue tap shows.
  */
 private boolean showWonMessage;
 private boolean showLostMessage;
 /**
  * Set when showRoundResult ends the game. The next OK tap resets saved progress and shows the
  * welcome screen.
  */
 private boolean gameOver;
 /**
  * Top-left of the score board, centred again each time the result screen is drawn.
  */
 public int frameLeft;
 public int frameTop;
 public int infoTop;
 public int totalValueOffset;
 public int totalLineGap;
 public int panelLeft;
 public int panelTop;
 public int panelRight;
    private int digitHeight;
    /**
     * dealerSeat + diceTotal - 1, wrapped so it stays below 4.
     */
    int wallStartSeat;
    int animFrame;
    boolean firstTurn;
    boolean winDeclared;
    boolean pongOffered;
    boolean chowOffered;
    boolean kongOffered;
    boolean ronOffered;
    boolean ownKongDeclared;
    boolean rivalKongDeclared;
    boolean ownReady;
    boolean rivalReady;
    int actionCount = 0;
	private int roundCount;
	private boolean initialized;
	private Bitmap boardBitmap;
	private int wallPointer;
	boolean handOver;
	boolean dragging;
	boolean rolling;
	/**
	 * Centre of the level numbers that drawRoundInfo draws, near the left end of the board's top.
	 */
	private int roundX;
	private int roundY;
	/**
	 * Centre of the remaining-wall counter that onDraw draws, near the right end of the board's
	 * top.
	 */
	private int wallCountX;
	private int wallCountY;
	/**
	 * Top-left of endBitmap, centred in the lower half of the screen.
	 */
	private int endBitmapX;
	private int endBitmapY;
	int selectedColumn;
	boolean touchDown;
	boolean dragged;
	private Rect discardBoard = new Rect();
	public int touchStartX;
	public int touchStartY;
	public int touchX;
	public int touchY;
	public int dragX;
	public int dragY;
	public int resultCode; // 牌的位图
    boolean ready;
    /**
     * While set, onDraw draws only the buffer and the three dice.
     */
    boolean diceRolling = false;

    /**
     * Registers for surface callbacks. Those callbacks are empty, so frames are only produced by
     * drawFrame.
     */
    public MahjongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Get surface holder
        surfaceHolder = getHolder();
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
        if ((chowSelector == null || !chowSelector.redrawPending) &&
                (actionPanel == null || !actionPanel.active)) {
            // Create canvas to draw on
            Canvas canvas = new Canvas(bufferBitmap);

            // Determine which button to draw based on state
            int buttonIndex;
            // discardEnabled takes precedence over dealing. runComputerTurn sets both flags at
            // random before it calls this method.
            if (discardEnabled) {
                buttonIndex = 2;
            } else if (dealing) {
                buttonIndex = 1;
            } else {
                buttonIndex = 0;
            }

            // Calculate position
            int left = (MahjongParadise.screenWidth - girlBitmaps[buttonIndex].getWidth()) / 2;
            int top = MahjongParadise.screenHeight / 2 - girlBitmaps[buttonIndex].getHeight();

            // Restore the background under the button, then draw it
            restoreBackground(canvas, left, top,
                    girlBitmaps[buttonIndex].getWidth(),
                    girlBitmaps[buttonIndex].getHeight());
            canvas.drawBitmap(girlBitmaps[buttonIndex], left, top, paint);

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
            // heldCounts covers 36 codes, so every code 0..35 can be used directly as an index
            // here and elsewhere.
            heldCounts[index] = 0;
        }

        // handSize is a side effect other code relies on: countHand and applyChowChoice call this
        // method only to refresh heldCounts and handSize.
        handSize = 0;

        // Count tiles in hand (only in-hand tiles)
        for (int index = 0; index < 24; index++) {
            if (tileStates[seat][index] == 0) {
                byte tile = handTiles[seat][index];
                if (tile <= 33) {
                    heldCounts[tile] = heldCounts[tile] + 1;
                    handSize++;
                } else {
                    // Remove flower tiles
                    tileStates[seat][index] = 4;
                }
            }
        }

        // drawnTile must be the tile just drawn, which the count already includes. Example: three
        // concealed 5s plus a drawn 5 give 4, and the method returns 1.
        if (checkDrawn) {
            if (heldCounts[drawnTile] == 4) {
                return 1;
            }
            // With a single copy, the drawn tile can only join a revealed three-of-a-kind; counts
            // of 2 or 3 return 0.
            if (heldCounts[drawnTile] == 1) {
                int result = 0;
                // Revealed sets are read three slots at a time, with index stepped forward to the
                // set's last slot.
                for (int index = 0; index < 24; index++) {
                    if (tileStates[seat][index] == 1) {
                        byte first = handTiles[seat][index];
                        index++;
                        byte second = handTiles[seat][index];
                        index++;
                        byte third = handTiles[seat][index];
                        // Every revealed set is searched and entries in other states, such as
                        // kongs, are stepped over. A set that starts with the drawn tile but is
                        // not three of a kind ends the loop.
                        if (first != drawnTile) {
                            continue;
                        }
                        if (second != first || third != first) {
                            index = 24;
                            continue;
                        }
                        result = 2;
                        index = 24;
                    }
                }
                return result;
            }
        }

        // Also the result whenever checkDrawn is false.
        return 0;
    }

    /**
     * Rearrange hand for a kong
     *
     */
    private void rebuildHand(int seat, byte kongState, boolean fromHand, int kongTile) {
        // The new layout is built in separate arrays and copied back at the end, so the walk below
        // always reads the old layout.
        byte[] newTiles = new byte[24];
        byte[] newStates = new byte[24];

        // fromHand means the kong uses the drawn tile or a chosen concealed tile; otherwise it is
        // made with lastTile.
        if (fromHand) {
            // -1 means the drawn tile
            if (kongTile == -1) {
                kongTile = drawnTile;
            }
            int added = 0;
            int source = 0;
            int target = 0;
            // The first concealed slot triggers writing the four set tiles. added then stays at 4,
            // so they are written only once.
            while (source < 24 && target < 24) {
                if (tileStates[seat][source] == 0) {
                    if (added == 0) {
                        // Put the four kong tiles before the concealed tiles
                        for (added = 0; added < 4; added++) {
                            newStates[target] = kongState;
                            newTiles[target] = (byte) kongTile;
                            target++;
                        }
                    }
                    // Every concealed copy of kongTile is dropped, because the new set already
                    // holds all four.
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
                    // A revealed set that starts with kongTile is taken as its three-of-a-kind and
                    // becomes four state-2 tiles; the source skips its three slots.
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
                // Empty slots keep their place as empty slots.
                newStates[target] = 4;
                newTiles[target] = -1;
                source++;
                target++;
            }
            // An exposed set (state 2), or one grown from a visible three-of-a-kind, makes all
            // four copies visible; a concealed set made from the hand leaves tileCounts as it is.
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

        // Refreshes heldCounts from the concealed tiles before the run is taken out of them.
        checkKong(seat, false);

        // Adding the discard and then removing the run leaves heldCounts holding only the tiles
        // that stay concealed.
        heldCounts[lastTile]++;

        // Example: firstTile 8 gives lastOfRun 10.
        int lastOfRun = firstTile + 2;

        // Removes one of each run tile, so the discard added above and two concealed tiles drop
        // out of the counts.
        for (int offset = 0; offset < 3; offset++) {
            heldCounts[firstTile + offset] = heldCounts[firstTile + offset] - 1;
        }

        int source = 0;
        int target = 0;

        // Revealed sets before the first concealed slot are copied as they are. At the first
        // concealed slot the rest of the layout is written in one go and target reaches 24, which
        // ends the loop. The walk relies on sortHand's layout, with sets first and concealed tiles
        // after them.
        while (source < 24 && target < 24) {
            if (tileStates[seat][source] == 0) {
                for (int offset = 0; offset < 3; offset++) {
                    newStates[target] = 1;
                    newTiles[target] = (byte) (firstTile + offset);
                    target++;
                }

                // Put the claimed tile in the middle of the run
                if (firstTile == lastTile) {
                    // Example: claiming 8 into 8-9-10 stores 9, 8, 10 and makes 9 and 10 visible
                    // in tileCounts; the discard itself was counted when it was thrown.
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
                    // The claimed tile is already the middle of the run, so only its two
                    // neighbours become visible.
                    tileCounts[lastTile + 1]++;
                    tileCounts[lastTile - 1]++;
                }

                // Rest of the concealed tiles, sorted
                for (int tile = 0; tile < 36; tile++) {
                    if (heldCounts[tile] > 0) {
                        int count = heldCounts[tile];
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
        // Slot from which the drawn winning tile is lifted, so it can be put back at the end.
        int removedIndex = -1;
        Canvas canvas = new Canvas(bufferBitmap);
        boolean reveal;
        // reveal shows seat 0's concealed faces, and any win display reveals them.
        if (!revealHands && !showWin) {
            reveal = false;
        } else {
            reveal = true;
        }

        if (showWin) {
            // fullView repaints the whole background: the result screen shows one hand across the
            // top of a clean board.
            if (fullView) {
                canvas.drawBitmap(backBitmap, 0.0F, 0.0F, paint);
            }

            // Take the drawn tile out of the hand while it is drawn apart
            if (claimingSeat == -1 && seat == currentSeat) {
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

        // Callers pass seat 4 to stamp lastTile onto the board at the cursor; seat 4 matches
        // neither hand branch below unless fullView is set.
        if (seat == 4 && lastTile >= 0) {
            drawTileImage(canvas, cursorX, cursorY, lastTile);
        }

        // Seat 0's row at COMPUTER_HAND_Y, or any seat's whole hand near the top of the screen
        // when fullView is set.
        if (seat == 0 || fullView) {
            restoreBackground(canvas, COMPUTER_HAND_X, COMPUTER_HAND_Y, smallTileWidth * 16, smallTileHeight);
            int gap = 0;
            int meldSlots = 0;
            int handSlots = 0;
            int lastRight = 0;

            // Only the first 20 slots are drawn. Empty slots (state 4) match none of the branches
            // and draw nothing.
            for (int index = 0; index < 20; index++) {
                byte tile = handTiles[seat][index];
                if (tile <= 33) {
                    byte tileState = tileStates[seat][index];
                    if (tileState == 0) {
                        // A concealed tile is drawn face up only when the hand is revealed, in
                        // full view, or being highlighted by discardTile; otherwise it is only
                        // counted here and drawn as a back further down.
                        if (reveal || fullView || highlight && highlightIndex == index) {
                            int x;
                            int y;
                            if (fullView) {
                                // gap pushes the concealed tiles past the revealed sets.
                                x = COMPUTER_HAND_X + gap + smallTileWidth * handSlots;
                                y = smallTileHeight / 4;
                            } else {
                                x = COMPUTER_HAND_X + gap + smallTileWidth * handSlots;
                                y = COMPUTER_HAND_Y;
                            }
                            lastRight = smallTileWidth + x;
                            drawTileImage(canvas, x, y, tile);
                        }
                        handSlots++;
                        if (fullView) {
                            meldSlots++;
                        }
                    } else if (tileState == 1) {
                        // A revealed set tile; outside the full view it takes the next meld slot.
                        int x;
                        int y;
                        if (fullView) {
                            x = COMPUTER_HAND_X + smallTileWidth * handSlots;
                            y = smallTileHeight / 4;
                        } else {
                            x = COMPUTER_HAND_X + smallTileWidth * meldSlots;
                            y = COMPUTER_HAND_Y;
                        }
                        drawTileImage(canvas, x, y, tile);
                        if (fullView) {
                            gap = smallTileWidth / 4;
                            handSlots++;
                        } else {
                            meldSlots++;
                            // Outside the full view, concealed tiles start after all meld tiles
                            // plus a quarter-tile space. Example: smallTileWidth 18 and six meld tiles
                            // give a gap of 108 + 4 = 112.
                            gap = smallTileWidth * meldSlots + smallTileWidth / 4;
                        }
                    } else {
                        if (tileState == 2) {
                            int x;
                            int y;
                            if (fullView) {
                                x = COMPUTER_HAND_X + smallTileWidth * handSlots;
                                y = smallTileHeight / 4;
                            } else {
                                x = COMPUTER_HAND_X + smallTileWidth * meldSlots;
                                y = COMPUTER_HAND_Y;
                            }
                            // Exposed kong: the fourth tile lies on the middle one
                            for (int part = 0; part < 3; part++) {
                                drawTileImage(canvas, x, y, tile);
                                if (part == 1) {
                                    drawTileImage(canvas, x, y - kongOffset, tile);
                                }
                                x += smallTileWidth;
                            }
                            if (fullView) {
                                gap = smallTileWidth / 4;
                                handSlots += 3;
                            } else {
                                meldSlots += 3;
                                gap = smallTileWidth * meldSlots + smallTileWidth / 4;
                            }
                            // Together with the loop's increment, this skips the other three slots
                            // of the four-tile set.
                            index += 3;
                            continue;
                        }
                        // The three base tiles use sprite 34, and the raised tile shows the face
                        // when the hand is revealed and sprite 35 otherwise.
                        if (tileState == 3) {
                            int x;
                            int y;
                            if (fullView) {
                                x = COMPUTER_HAND_X + smallTileWidth * handSlots;
                                y = smallTileHeight / 4;
                            } else {
                                x = COMPUTER_HAND_X + smallTileWidth * meldSlots;
                                y = COMPUTER_HAND_Y;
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
                                x += smallTileWidth;
                            }
                            if (fullView) {
                                gap = smallTileWidth / 4;
                                handSlots += 3;
                            } else {
                                meldSlots += 3;
                                gap = smallTileWidth * meldSlots + smallTileWidth / 4;
                            }
                            index += 3;
                        }
                    }
                }
            }

            // The winning tile is drawn a quarter tile right of the last face-up concealed tile.
            // It is lastTile on a claim and drawnTile otherwise.
            if (showWin) {
                int winTile;
                if (claimingSeat >= 0) {
                    winTile = this.lastTile;
                } else {
                    winTile = drawnTile;
                }
                if (fullView) {
                    handSlots++;
                    drawTileImage(canvas, lastRight + smallTileWidth / 4, smallTileHeight / 4, winTile);
                } else {
                    drawTileImage(canvas, lastRight + smallTileWidth / 4, COMPUTER_HAND_Y, winTile);
                }
            }

            // Hidden hand: draw tile backs
            if (!reveal && !fullView && handSlots > 0) {
                int x = COMPUTER_HAND_X + gap;
                int y = COMPUTER_HAND_Y;
                for (int slot = 0; slot < handSlots; slot++) {
                    // Before sortHand runs, the last back stands for the drawn tile: its normal
                    // place is cleared and it moves a quarter tile to the right.
                    if (!dealComplete && slot == handSlots - 1) {
                        restoreBackground(canvas, x, y, smallTileWidth, smallTileHeight);
                        x = smallTileWidth / 4 + x;
                    }
                    // discardTile highlights its chosen tile; highlightSlot counts the concealed
                    // tiles before it, so the face appears in place of that back.
                    if (highlight && highlightSlot == slot) {
                        drawTileImage(canvas, x, y, handTiles[seat][highlightIndex]);
                    } else {
                        drawTileImage(canvas, x, y, 36);
                    }
                    x += smallTileWidth;
                }
            }
        } else if (seat == 1 && !fullView) {
            // Seat 1: concealed tiles use the large sprites and revealed sets the small ones, both
            // starting from HAND_X.
            restoreBackground(canvas, HAND_X, HAND_TOP - margin, TILE_WIDTH * 15, TILE_HEIGHT + margin);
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
                        if (meldSlots > 0) {
                            // Once any set exists, concealed tiles start after the sets.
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
                        drawTileImage(canvas, HAND_X + smallTileWidth * meldSlots, HAND_TOP, tile);
                        meldSlots++;
                        // Example: two revealed tiles with smallTileWidth 18 give 36 + 4 = 40.
                        claimOffset = smallTileWidth * meldSlots + smallTileWidth / 4;
                    } else {
                        if (tileState == 2) {
                            int x = HAND_X + smallTileWidth * meldSlots;
                            int y = HAND_TOP;
                            for (int part = 0; part < 3; part++) {
                                drawTileImage(canvas, x, y, tile);
                                if (part == 1) {
                                    drawTileImage(canvas, x, y - kongOffset, tile);
                                }
                                x += smallTileWidth;
                            }
                            meldSlots += 3;
                            claimOffset = smallTileWidth * meldSlots + smallTileWidth / 4;
                            index += 3;
                            continue;
                        }
                        if (tileState == 3) {
                            int x = HAND_X + smallTileWidth * meldSlots;
                            int y = HAND_TOP;
                            for (int part = 0; part < 3; part++) {
                                // Seat 1 always sees its concealed set, with sprite 35 underneath
                                // and the face on top.
                                drawTileImage(canvas, x, y, 35);
                                if (part == 1) {
                                    drawTileImage(canvas, x, y - kongOffset, tile);
                                }
                                x += smallTileWidth;
                            }
                            meldSlots += 3;
                            claimOffset = smallTileWidth * meldSlots + smallTileWidth / 4;
                            index += 3;
                        }
                    }
                }
            }

            if (showWin) {
                int winTile = claimingSeat >= 0 ? this.lastTile : drawnTile;
                drawTileSprite(canvas, lastRight + TILE_WIDTH / 4, HAND_TOP, winTile);
            }
        }

        if (showWin) {
            // Clearing discardPending stops onDraw from drawing the last discard over the win
            // display.
            discardPending = false;
            // Put the drawn tile back into the hand
            if (claimingSeat == -1 && seat == currentSeat && removedIndex >= 0 && removedIndex < 24) {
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
        // Starts from the clean background, not the current buffer, so everything on the board is
        // hidden behind the dialog.
        Canvas canvas = new Canvas(bufferBitmap);

        // Draw background
        canvas.drawBitmap(backBitmap, 0.0F, 0.0F, paint);
        // Alpha 128 dims the background to about half brightness.
        canvas.drawARGB(128, 0, 0, 0);

        // Draw the bitmap centred on the screen
        canvas.drawBitmap(bitmap,
                (MahjongParadise.screenWidth - bitmap.getWidth()) / 2,
                (MahjongParadise.screenHeight - bitmap.getHeight()) / 2,
                paint);

        // Draw continue prompt
        canvas.drawBitmap(okButtonBitmap, okButtonRect.left, okButtonRect.top, paint);
    }


    /**
     * Draw a large tile from the sprite sheet
     *
     */
    private void drawTileSprite(Canvas canvas, int x, int y, int tileId) {
        // Codes outside 0..36, such as -1 for an empty slot, draw nothing.
        if (tileId >= 0 && tileId < 37) {
            // Source rect in sprite sheet
            int srcLeft = TILE_WIDTH * tileId;
            // Example: with TILE_WIDTH 26, tile 3 is read from x 78 to 104.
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
        // Source and destination are the same rectangle because backBitmap and bufferBitmap share
        // one coordinate space.
        Rect src = new Rect(left, top, left + width, top + height);
        Rect dst = new Rect(left, top, left + width, top + height);
        canvas.drawBitmap(backBitmap, src, dst, paint);
    }

    // Advances the given turn timer and acts for the player once its time limit is reached.
    static void tickTimer(MahjongView view, int timerIndex) {
        // While paused is set, no counter advances. Each timer has its own counter:
        // discardTimerTicks for timer 0, passTimerTicks for timer 1 and drawTimerTicks for timer 2. Any other
        // timer value does nothing.
        if (!view.paused) {
            if (timerIndex == 0) {
                view.discardTimerTicks++;
                // The limit is counted in ticks of this timer; at roundIndex 2, for example, the
                // fifth tick acts.
                if (view.discardTimerTicks >= view.timeLimits[view.roundIndex]) {
                    view.stopTimer(0);
                    view.discardTimerTicks = 0;
                    // Time ran out: the tile in seat 1's last concealed position is discarded for
                    // the player, with the same steps as a second tap on a raised tile in onTouch.
                    int lastIndex = view.handSize - 1;
                    int firstConcealed = 0;
                    // Finds the first slot in row 1 of tileStates that holds 0; setting slot to 24
                    // ends the loop. With no such slot, firstConcealed stays 0.
                    for (int slot = 0; slot < 24; slot++) {
                        if (view.tileStates[1][slot] == 0) {
                            firstConcealed = slot;
                            slot = 24;
                        }
                    }
                    view.discardLocked = false;
                    // The tile is read before its slot is set to -1. For example, handSize 14 with
                    // first concealed slot 2 takes index 15. Because the value indexes tileCounts, a -1 here
                    // would throw.
                    view.lastTile = view.handTiles[1][lastIndex + firstConcealed];
                    view.tileCounts[view.lastTile]++;
                    view.discardTotal++;
                    view.handTiles[1][lastIndex + firstConcealed] = -1;
                    view.tileStates[1][lastIndex + firstConcealed] = 4;
                    view.handSize--;
                    view.sortHand(1);
                    view.soundPlayer.playSound(2);
                    view.awaitingDiscard = false;
                    view.raisedColumn = -1;
                    view.drawSeatTiles(1);
                    view.discardPending = true;
                    view.handler.post(view.drawTask);
                    view.showPassButton = false;
                    view.showDrawButton = false;
                    view.showKongButton = false;
                    view.showHuButton = false;
                    view.showPongButton = false;
                    view.showChowButton = false;
                    view.checkClaims();
                    view.lastDiscardSeat = 1;
                    view.currentSeat = 0;
                    view.humanTurn = false;
                    view.canDiscard = false;
                    // The call returns right after unsafeSleep(200), so the timer 1 and 2 branches
                    // never run in the same tick.
                    unsafeSleep(200);
                    return;
                }
            } else if (timerIndex == 1) {
                // The pass countdown ran out: the panel closes and endTurn runs.
                view.passTimerTicks++;
                if (view.passTimerTicks >= view.timeLimits[view.roundIndex]) {
                    view.stopTimer(1);
                    view.passTimerTicks = 0;
                    view.actionPanel.setActive(false);
                    view.endTurn();
                }
            } else if (timerIndex == 2) {
                // The draw countdown ran out: the panel closes and advanceTurn draws for seat 1.
                view.drawTimerTicks++;
                if (view.drawTimerTicks >= view.timeLimits[view.roundIndex]) {
                    view.stopTimer(2);
                    view.drawTimerTicks = 0;
                    view.actionPanel.setActive(false);
                    view.advanceTurn();
                }
            }
        }
    }

    /**
     * Scores the finished hand. evaluateHand sets fanFlags; for a win, overlapping bits are
     * cleared, the remaining bits are summed through scoreTable, dealer extras are added and the
     * winner's hand is drawn in full view. isExposed is handed to evaluateHand unchanged.
     */
    private void scoreHand(boolean isExposed) {
        evaluateHand(isExposed);
        // winType 0 is a drawn hand: nothing is scored, and the result screen is skipped because
        // resultReady stays false.
        if (this.winType != 0) {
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
            // In this chain, from word-0 bit 0x1000 down to word-1 bit 0x8000, only the first
            // matching rule applies.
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
            } else if ((this.fanFlags[0] & 8) != 0) {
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
                this.fanFlags[2] = this.fanFlags[2] & 0xfffe;
                this.fanFlags[3] = this.fanFlags[3] & 0xf7ff;
                this.fanFlags[4] = this.fanFlags[4] & 0xfdde;
            }
            // The rules from here on are independent: each set bit clears its own list.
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
            // The mask 0xe3ff leaves out word-5 bits 0x1000, 0x800 and 0x400, so a win with only
            // those bits gets word-3 bit 0x2000 as its minimum entry.
            if (this.fanFlags[0] == 0 && this.fanFlags[1] == 0 && this.fanFlags[2] == 0 && this.fanFlags[3] == 0 && this.fanFlags[4] == 0 && (this.fanFlags[5] & 0xe3ff) == 0) {
                this.fanFlags[3] = this.fanFlags[3] | 0x2000;
            }
            // Each flag word covers a run of scoreTable entries, highest bit first.
            int tableIndex;
            int fanPoints;
            // Word 0 reads bits 15 down to 1 into tableIndex 0..14. Each later word starts where
            // the previous one left off, whether or not it had bits set.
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
            // Word 1 covers tableIndex 15..30. For example, bit 0x8000 adds scoreTable[15], which
            // is 64 after init.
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
            // Word 5 reads only its top six bits, into tableIndex 79..84.
            if (this.fanFlags[5] > 0) {
                int flagValue = this.fanFlags[5];
                int bitMask = 32768;
                for (; tableIndex < 85; tableIndex++) {
                    if ((flagValue & bitMask) != 0) {
                        fanPoints += this.scoreTable[tableIndex];
                    }
                    bitMask >>= 1;
                }
            }
            // Word-5 bit 8 is valued at scoreTable[91], outside the run of indexes read above.
            if ((this.fanFlags[5] & 8) != 0) {
                fanPoints += this.scoreTable[91];
            }
            if ((this.fanFlags[5] & 0x400) != 0) {
                // With bit 0x400 of word 5 set, each repeat beyond two adds a point, so dealerRepeats
                // 4 adds 2. Otherwise, only when payingSeat equals dealerSeat, each win of the paying
                // dealer's streak (endedDealerStreak) beyond one counts, so endedDealerStreak 3 adds 2.
                if (this.dealerRepeats > 2) {
                    fanPoints += this.dealerRepeats - 2;
                }
            } else if (this.payingSeat == this.dealerSeat && this.endedDealerStreak > 1) {
                fanPoints += this.endedDealerStreak - 1;
            }

            this.handFans = fanPoints;
            // For example, 6 fan points at pointsPerFan 2 give a scoreTotal of 12.
            this.scoreTotal = fanPoints * this.pointsPerFan;
            // The winner's hand is shown across the top of the screen; the result screen itself is
            // built on the next tap.
            drawPlayerTiles(this.currentSeat, true, true, false, -1, -1);
            this.resultReady = true;
            this.pointsPaid = false;
        } else {
            this.resultReady = false;
            this.pointsPaid = false;
            this.flagSet = false;
            this.payingSeat = -1;
        }
        // scorePending is cleared on both paths.
        this.scorePending = false;
    }

    /**
     * Splits suitCounts[0..8] into runs of adjacent non-empty counts and checks each run on its
     * own; the first failure stops the scan. groupFailed and pairTaken are not reset here, so the
     * caller must clear them, and a pair taken in an earlier call blocks another. For example,
     * counts 1,1,1,0,2 give a run over 0..2 holding 3 tiles, tested with formSets, and a
     * run at 4 holding 2 tiles, which must supply the pair.
     */
    private void analyzeSuit(boolean collectMelds, int groupOffset) {
        int startIdx = 0;
        int totalCount = 0;
        for (int i = 0; i <= 8 && !this.groupFailed; i++) {
            // A run closes at a zero that follows tiles, or at index 8 when that index holds
            // tiles. In the second case index 8 is added first and i moves past it, so i - 1 still
            // names the run's last index.
            if ((this.suitCounts[i] == 0 && totalCount > 0) || (i == 8 && this.suitCounts[i] > 0)) {
                if (this.suitCounts[i] > 0) {
                    if (totalCount == 0) {
                        startIdx = i;
                    }
                    totalCount += this.suitCounts[i];
                    i++;
                }
                int rem = totalCount % 3;
                // A run with remainder 2 must hold the only pair. It fails if a pair was already
                // taken, and canFormPairSets must both succeed and leave pairTaken set.
                if (rem == 2) {
                    if (this.pairTaken) {
                        this.groupFailed = true;
                    } else if (!canFormPairSets(startIdx, i - 1, collectMelds, groupOffset)) {
                        this.groupFailed = true;
                    } else if (!this.pairTaken) {
                        this.groupFailed = true;
                    }
                } else if (rem != 0 || !formSets(startIdx, i - 1, collectMelds, groupOffset)) {
                    this.groupFailed = true;
                }
                // The count restarts for the next run.
                totalCount = 0;
            } else if (this.suitCounts[i] > 0) {
                if (totalCount == 0) {
                    startIdx = i;
                }
                totalCount += this.suitCounts[i];
            }
        }
    }

    /**
     * Works out how the checked tile fits its suit for the seat, then takes one outcome: placeTile
     * when usePair ends true, otherwise applyPong when claimAsPong is set, otherwise hasWait when
     * seat is the current seat. It returns usePair.
     */
    private boolean isHandComplete(int seat, byte kongState, boolean isExposed) {
        int[] tileCount = new int[9];
        this.claimAsPong = false;
        this.hasWait = false;
        // isExposed selects the drawn tile; otherwise the decision is about lastTile. Either way
        // heldCounts is read as the caller last filled it.
        int checkTile = isExposed ? this.drawnTile : this.lastTile;
        int suitIndex;
        int fanFlag;
        boolean usePair;
        // Suit tiles only; honours go to the final else branch, which always takes the set.
        if (checkTile > 6) {
            int suitStart;
            if (checkTile <= 15) {
                suitStart = 7;
            } else if (checkTile <= 24) {
                suitStart = 16;
            } else {
                suitStart = 25;
            }
            // Example: checkTile 19 gives suitStart 16 and suitIndex 3.
            suitIndex = checkTile - suitStart;
            // tileCount is a fresh local copy, so the run removal below never changes heldCounts.
            for (int i = 0; i < 9; i++) {
                tileCount[i] = this.heldCounts[suitStart + i];
            }
            // An exposed check with drawnKongType 2 skips all neighbour tests.
            if (isExposed && this.drawnKongType == 2) {
                fanFlag = 0;
                usePair = true;
            } else if (suitIndex == 0) {
                // Edge ranks (suitIndex 0, 1, 7 and 8) can only look one way. Example: a first
                // rank with no second or no third rank beside it sets usePair at once.
                if (tileCount[1] == 0 || tileCount[2] == 0) {
                    fanFlag = 0;
                    usePair = true;
                } else if (tileCount[1] < 4 || tileCount[2] < 4) {
                    // With the fourth rank empty, pairs on both neighbours keep the set and a
                    // thinner neighbour gives a pong; a held fourth rank asks for the run-peeling
                    // test.
                    if (tileCount[3] == 0) {
                        if (tileCount[1] >= 2 && tileCount[2] >= 2) {
                            fanFlag = 0;
                            usePair = true;
                        } else {
                            this.claimAsPong = true;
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
                        this.claimAsPong = true;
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
                        this.claimAsPong = true;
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
                            this.claimAsPong = true;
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
                // No tile just below: the decision rests on the two ranks above.
                if (tileCount[suitIndex + 1] == 0 || tileCount[suitIndex + 2] == 0) {
                    fanFlag = 0;
                    usePair = true;
                } else if (tileCount[suitIndex + 1] < 2 || tileCount[suitIndex + 2] < 2) {
                    // suitIndex + 3 is read only for suitIndex 2 to 5, so it never exceeds 8;
                    // suitIndex 6 goes to claimAsPong.
                    if (suitIndex != 6 && (suitIndex >= 6 || tileCount[suitIndex + 3] != 0)) {
                        fanFlag = 1;
                        usePair = false;
                    } else {
                        this.claimAsPong = true;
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
                // No tile just above: the same tests are mirrored on the two ranks below.
                if (tileCount[suitIndex - 1] == 0 || tileCount[suitIndex - 2] == 0) {
                    fanFlag = 0;
                    usePair = true;
                } else if (tileCount[suitIndex - 1] < 2 || tileCount[suitIndex - 2] < 2) {
                    // suitIndex - 3 is read only for suitIndex 3 to 6, so it never drops below 0;
                    // suitIndex 2 goes to claimAsPong.
                    if (suitIndex != 2 && (suitIndex <= 2 || tileCount[suitIndex - 3] != 0)) {
                        fanFlag = 1;
                        usePair = false;
                    } else {
                        this.claimAsPong = true;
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
                // Tiles on both sides: pairs on both sides keep usePair, and a thinner side asks
                // for the run-peeling test.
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
            // Honours have no neighbours, so they always take the set.
            suitIndex = 0;
            fanFlag = 0;
            usePair = true;
        }
        if (fanFlag != 0) {
            boolean loneAbove = false;
            boolean loneBelow = false;
            // Remove runs starting at lone tiles above the checked tile.
            if (suitIndex <= 5) {
                int j = suitIndex + 1;
                // j < 7 keeps j + 2 inside the suit. A lone tile without both next tiles sets
                // loneAbove and stops the walk, the first count of 2 or more stops it without
                // a mark, and empty counts are passed over.
                while (j < 9 && !loneAbove) {
                    if (tileCount[j] == 1) {
                        if (j < 7 && tileCount[j + 1] > 0 && tileCount[j + 2] > 0) {
                            --tileCount[j];
                            --tileCount[j + 1];
                            --tileCount[j + 2];
                        } else {
                            loneAbove = true;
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
                // and set loneBelow.
                while (j >= 0 && !loneBelow) {
                    if (tileCount[j] == 1) {
                        if (j >= 2 && tileCount[j - 1] > 0 && tileCount[j - 2] > 0) {
                            --tileCount[j];
                            --tileCount[j - 1];
                            --tileCount[j - 2];
                        } else {
                            loneBelow = true;
                            break;
                        }
                    } else if (tileCount[j] >= 2) {
                        break;
                    }
                    --j;
                }
            }
            // A lone tile left on either side turns the result from usePair into claimAsPong.
            if (!loneAbove && !loneBelow) {
                usePair = true;
            } else {
                this.claimAsPong = true;
                usePair = false;
            }
        }
        // placeTile takes precedence over applyPong.
        if (usePair) {
            placeTile(seat, kongState, isExposed);
        } else if (this.claimAsPong) {
            applyPong(seat);
        } else if (this.currentSeat == seat) {
            this.hasWait = true;
        }
        return usePair;
    }

 	// Tries to split the tile counts of one suit group into sets and at most one pair.
 	private boolean canFormPairSets(int groupStart, int groupEnd, boolean collectMelds, int groupOffset) {
 		boolean failed = false;
 		int[] savedPerTileCounts = new int[9];
 		byte[][] savedMelds = new byte[4 + 2][4];
 		int savedMeldCount = 0;

 		// Counts are consumed greedily from the lowest tile, and the scan stops at the first
 		// failure. failed set to true marks that failure.
 		for (int tile=groupStart; tile<=groupEnd && !failed; tile++) {
 			if (suitCounts[tile]>0) {
 				// A single must start a run with the next two ranks, and it fails near the group's
 				// end.
 				if (suitCounts[tile]==1) {
 					if ((tile+2)<=groupEnd) {
 						if (suitCounts[tile+1]>0 && suitCounts[tile+2]>0) {
 							suitCounts[tile]--;
 							suitCounts[tile+1]--;
 							suitCounts[tile+2]--;

 							if (collectMelds) {
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 								meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 								meldTiles[meldCount][3] = -1;
 								meldCount++;
 							}
 						} else {
 							failed = true;
 						}
 					} else {
 						failed = true;
 					}
 				} else if (suitCounts[tile]==2) {
 					// Two copies: with pairs on both next ranks they usually form two runs, but a
 					// 2-3-3 pattern not followed by a lone single, or a 2-4-4-4 pattern, keeps
 					// these two as the pair. Example: counts 2,3,3 take the pair and leave two
 					// three-of-a-kinds.
 					if ((tile+2)<=groupEnd) {
 						if (suitCounts[tile+1]>=2 && suitCounts[tile+2]>=2) {
 							if (!pairTaken && suitCounts[tile+1]==3 && suitCounts[tile+2]==3 && ((tile+2)==groupEnd || suitCounts[tile+3]!=1)) {
 								suitCounts[tile]-=2;
 								pairTaken = true;

 								if (collectMelds) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][2] = -1;
 									meldTiles[meldCount][3] = -1;
 									meldCount++;
 								}
 							} else if (!pairTaken && suitCounts[tile+1]==4 && suitCounts[tile+2]==4 && (tile+2)<groupEnd && suitCounts[tile+3]==4) {
 								suitCounts[tile] = 0;
 								pairTaken = true;

 								if (collectMelds) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][2] = -1;
 									meldTiles[meldCount][3] = -1;
 									meldCount++;
 								}
 							} else {
 								suitCounts[tile]-=2;
 								suitCounts[tile+1]-=2;
 								suitCounts[tile+2]-=2;

 								if (collectMelds) {
 									for (int i=0; i<2; i++) {
 										meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 										meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 										meldTiles[meldCount][3] = -1;
 										meldCount++;
 									}
 								}
 							}
 						} else {
 							// The next ranks are too thin for two runs, so these two copies must
 							// be the pair; that fails if a pair was already taken.
 							if (pairTaken) {
 								failed = true;
 							} else {
 								pairTaken = true;
 								suitCounts[tile]-=2;

 								if (collectMelds) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][2] = -1;
 									meldCount++;
 								}
 							}
 						}
 					} else {
 						if (pairTaken) {
 							failed = true;
 						} else {
 							pairTaken = true;
 							suitCounts[tile]-=2;

 							if (collectMelds) {
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][2] = -1;
 								meldCount++;
 							}
 						}
 					}
 				} else if (suitCounts[tile]==3) {
 					// Once the pair is taken, three copies always form a three-of-a-kind.
 					if (pairTaken) {
 						suitCounts[tile] = 0;

 						if (collectMelds) {
 							meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][3] = -1;
 							meldCount++;
 						}
 					} else {
 						if ((tile+2)<=groupEnd) {
 							if (suitCounts[tile+1]>0) {
 								if (suitCounts[tile+1]==2) {
 									// Example: counts 3,2,2,1 take the pair and one run here,
 									// leaving 1,1,1 for a later run.
 									if ((tile+3)<=groupEnd && suitCounts[tile+2]==2 && suitCounts[tile+3]==1) {
 										suitCounts[tile]-=3;
 										suitCounts[tile+1]--;
 										suitCounts[tile+2]--;
 										pairTaken = true;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = -1;
 											meldCount++;
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 											meldTiles[meldCount][3] = -1;
 											meldCount++;
 										}
 									} else {
 										suitCounts[tile]-=3;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][3] = -1;
 											meldCount++;
 										}
 									}
 								} else if (suitCounts[tile+1]>=3) {
 									// Three or more on both next ranks give three runs; otherwise
 									// the three copies form a three-of-a-kind.
 									if (suitCounts[tile+2]>=3) {
 										suitCounts[tile]-=3;
 										suitCounts[tile+1]-=3;
 										suitCounts[tile+2]-=3;

 										if (collectMelds) {
 											for (int i=0; i<3; i++) {
 												meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 												meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 												meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 												meldTiles[meldCount][3] = -1;
 												meldCount++;
 											}
 										}
 									} else {
 										suitCounts[tile]-=3;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][3] = -1;
 											meldCount++;
 										}
 									}
 								} else if ((tile+2)==groupEnd) {
 									if (suitCounts[tile+2]==1) {
 										pairTaken = true;
 										suitCounts[tile]=0;
 										suitCounts[tile+1]=0;
 										suitCounts[tile+2]=0;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = -1;
 											meldTiles[meldCount][3] = -1;
 											meldCount++;
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 											meldTiles[meldCount][3] = -1;
 											meldCount++;
 										}
 									} else {
 										suitCounts[tile]-=3;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][3] = -1;
 											meldCount++;
 										}
 									}
 								} else if (suitCounts[tile+2]>0) {
 									// Counts like 3,1,1,1: a three-of-a-kind is tried first, on a
 									// recursive split of the rest. If that fails, counts and rows
 									// are restored, and the copies become a pair plus runs split
 									// by formSets.
 									if (suitCounts[tile+3]>0) {
 										for (int i=groupStart; i<=groupEnd; i++) {
 											savedPerTileCounts[i] = suitCounts[i];
 										}

 										suitCounts[tile]-=3;

 										if (collectMelds) {
 											for (int i=0; i<(4+2); i++) {
 												for (int j=0; j<4; j++) {
 													savedMelds[i][j] = meldTiles[i][j];
 												}
 											}

 											savedMeldCount = meldCount;
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][3] = -1;
 											meldCount++;
 										}

 										if (!canFormPairSets(tile+1, groupEnd, collectMelds, groupOffset)) {
 											// Taking a triplet failed: restore and take a pair instead.
 											for (int i=groupStart; i<=groupEnd; i++) {
 												suitCounts[i] = savedPerTileCounts[i];
 											}

 											if (collectMelds) {
 												for (int i=0; i<(4+2); i++) {
 													for (int j=0; j<4; j++) {
 														meldTiles[i][j] = savedMelds[i][j];
 													}
 												}

 												meldCount = savedMeldCount;
 												meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 												meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 												meldTiles[meldCount][2] = -1;
 												meldTiles[meldCount][3] = -1;
 												meldCount++;
 											}

 											suitCounts[tile]-=2;
 											pairTaken = true;

 											if (!formSets(tile, groupEnd, collectMelds, groupOffset)) {
 												pairTaken = false;
 												failed = true;
 											}
 										}
 									}
 								} else {
 									failed = true;
 								}
 							} else {
 								// The next rank is empty, so no run can pass through this rank and
 								// the three copies form a three-of-a-kind.
 								suitCounts[tile]-=3;

 								if (collectMelds) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][3] = -1;
 									meldCount++;
 								}
 							}
 						} else {
 							// Too near the group's end for a run: three-of-a-kind.
 							suitCounts[tile]-=3;

 							if (collectMelds) {
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][3] = -1;
 								meldCount++;
 							}
 						}
 					}
 				} else if (suitCounts[tile]==4) {
 					// Four copies followed by a single: one three-of-a-kind plus one run.
 					if ((tile+2)<=groupEnd) {
 						if (suitCounts[tile+1]==1 && suitCounts[tile+2]>0) {
 							suitCounts[tile] = 0;
 							suitCounts[tile+1]--;
 							suitCounts[tile+2]--;

 							if (collectMelds) {
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][3] = -1;
 								meldCount++;
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 								meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 								meldTiles[meldCount][3] = -1;
 								meldCount++;
 							}
 						} else if (pairTaken) {
 							// With the pair already taken, the four copies form a three-of-a-kind
 							// and one run, or four runs when the next two ranks also hold four
 							// each.
 							if (suitCounts[tile+1]>0 && suitCounts[tile+2]>0) {
 								if (suitCounts[tile+1]==4 && suitCounts[tile+2]==4) {
 									suitCounts[tile] = 0;
 									suitCounts[tile+1] = 0;
 									suitCounts[tile+2] = 0;

 									if (collectMelds) {
 										for (int i=0; i<4; i++) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 											meldTiles[meldCount][3] = -1;
 											meldCount++;
 										}
 									}
 								} else {
 									suitCounts[tile] = 0;
 									suitCounts[tile+1]--;
 									suitCounts[tile+2]--;

 									if (collectMelds) {
 										meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][3] = -1;
 										meldCount++;
 										meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 										meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 										meldTiles[meldCount][3] = -1;
 										meldCount++;
 									}
 								}
 							} else {
 								failed = true;
 							}
 						} else if (suitCounts[tile+1]==4 && suitCounts[tile+2]==4) {
 							suitCounts[tile] = 0;
 							suitCounts[tile+1] = 0;
 							suitCounts[tile+2] = 0;

 							if (collectMelds) {
 								for (int i=0; i<4; i++) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 									meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 									meldTiles[meldCount][3] = -1;
 									meldCount++;
 								}
 							}
 						} else if (suitCounts[tile+1]>=2 && suitCounts[tile+2]>=2) {
 							// Pair not yet taken: pair plus two runs is tried first, with formSets
 							// on the rest; if that fails, the counts are restored and a
 							// three-of-a-kind plus one run is taken instead.
 							for (int i=groupStart; i<=groupEnd; i++) {
 								savedPerTileCounts[i] = suitCounts[i];
 							}

 							if (collectMelds) {
 								for (int i=0; i<(4+2); i++) {
 									for (int j=0; j<4; j++) {
 										savedMelds[i][j] = meldTiles[i][j];
 									}
 								}

 								savedMeldCount = meldCount;
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][2] = -1;
 								meldTiles[meldCount][3] = -1;
 								meldCount++;

 								for (int i=0; i<2; i++) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 									meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 									meldTiles[meldCount][3] = -1;
 									meldCount++;
 								}
 							}

 							suitCounts[tile] = 0;
 							suitCounts[tile+1] -= 2;
 							suitCounts[tile+2] -= 2;
 							pairTaken = true;

 							if (!formSets(tile+1, groupEnd, collectMelds, groupOffset)) {
 								// Pair plus two runs failed: restore and take a triplet plus one run instead.
 								for (int i=groupStart; i<=groupEnd; i++) {
 									suitCounts[i] = savedPerTileCounts[i];
 								}

 								pairTaken = false;

 								suitCounts[tile] = 0;
 								suitCounts[tile+1]--;
 								suitCounts[tile+2]--;

 								if (collectMelds) {
 									for (int i=0; i<(4+2); i++) {
 										for (int j=0; j<4; j++) {
 											meldTiles[i][j] = savedMelds[i][j];
 										}
 									}

 									meldCount = savedMeldCount;
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][3] = -1;
 									meldCount++;
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 									meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 									meldTiles[meldCount][3] = -1;
 									meldCount++;
 								}
 							}
 						} else {
 							failed = true;
 						}
 					} else {
 						// Near the group's end, three of the four copies form a three-of-a-kind.
 						suitCounts[tile]-=3;

 						if (collectMelds) {
 							meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][3] = -1;
 							meldCount++;
 						}
 					}
 				}
 			}
 		}

 		// Returns true only when no branch marked a failure. suitCounts and pairTaken are left
 		// modified.
 		return !failed;
 	}

 	// Checks whether the player's concealed tiles (plus the pending tile unless excluded) form a
 	// complete hand of sets and one pair; also marks hands close to thirteen orphans.
 	private boolean checkWinningHand(int player, boolean excludePendingTile, boolean collectMelds) {
 		boolean isWin = false;
 		// pairTaken and groupFailed are shared with analyzeSuit and canFormPairSets, so they are
 		// reset here before each use.
 		pairTaken = false;
 		this.groupFailed = false;
 		nearThirteenOrphans[player] = false;
 		meldCount = 0;

 		for (int t=0; t<36; t++) {
 			heldCounts[t] = 0;
 		}

 		int suit3Count = 0;
 		int suit1Count = 0;
 		int honorCount = 0;
 		int suit2Count = 0;

 		for (int slot=0; slot<24; slot++) {
 			if (tileStates[player][slot]==0) {
 				byte tile = handTiles[player][slot];
 				// Concealed tile codes index heldCounts directly.
 				heldCounts[tile] = heldCounts[tile]+1;

 				if (tile<=6) {
 					honorCount++;
 				} else if (tile<=15) {
 					suit1Count++;
 				} else if (tile<=24) {
 					suit2Count++;
 				} else if (tile<=33) {
 					suit3Count++;
 				}
 			}
 		}

 		// When the pending tile is included, the discard is counted as if already in the hand;
 		// when it is excluded, the drawn tile is already among the concealed slots.
 		if (!excludePendingTile) {
 			heldCounts[lastTile] = heldCounts[lastTile]+1;

 			if (lastTile<=6) {
 				honorCount++;
 			} else if (lastTile<=15) {
 				suit1Count++;
 			} else if (lastTile<=24) {
 				suit2Count++;
 			} else {
 				suit3Count++;
 			}
 		}

 		// Honors and terminals held once or twice.
 		int terminalPairs = 0;
 		int terminalSingles = 0;

 		for (int t=0; t<36; t++) {
 			int count = heldCounts[t];

 			if (count==1) {
 				if (t<=6) {
 					terminalSingles++;
 				} else if (t==7 || t==15 || t==16 || t==24 || t==25 || t==33) {
 					terminalSingles++;
 				}
 			} else if (count==2 && (t<=6 || t==7 || t==15 || t==16 || t==24 || t==25 || t==33)) {
 				terminalPairs++;
 			}
 		}

 		// Example: twelve such codes held once and one held twice make fourteen tiles and return
 		// true before any set is split, with meldCount still 0.
 		if (terminalSingles>=10) {
 			nearThirteenOrphans[player] = true;

 			if (terminalSingles==12 && terminalPairs==1) {
 				return true;
 			}
 		}

 		// Per-suit results are recomputed on every check that gets this far.
 		suitStates[player][0] = suitStates[player][1] = suitStates[player][2] = suitStates[player][3] = 0;
 		suitRemainders[0] = honorCount % 3;
 		suitRemainders[1] = suit1Count % 3;
 		suitRemainders[2] = suit2Count % 3;
 		suitRemainders[3] = suit3Count % 3;

 		// Exactly one group may hold the pair (remainder 2); remainder 1 can never be completed.
 		for (int g=0; g<4 && !this.groupFailed; g++) {
 			if (suitRemainders[g]==1) {
 				this.groupFailed = true;
 			} else if (suitRemainders[g]==2) {
 				if (pairTaken) {
 					this.groupFailed = true;
 				} else {
 					pairTaken = true;
 				}
 			}
 		}

 		if (!pairTaken) {
 			this.groupFailed = true;
 		}

 		// The remainder verdict is kept in handFailed while the flags are reset for the per-group
 		// passes.
 		boolean handFailed = this.groupFailed;
 		pairTaken = false;
 		this.groupFailed = false;
 		int pairFound;

 		// Honors can only form pairs and triplets.
 		if (honorCount>0 && (suitRemainders[0]==0 || suitRemainders[0]==2)) {
 			// Honour rows are written to meldTiles whatever collectMelds says.
 			for (int t=0; t<=6 && !this.groupFailed; t++) {
 				if (heldCounts[t]==1) {
 					this.groupFailed = true;
 				} else if (heldCounts[t]==2) {
 					if (pairTaken) {
 						this.groupFailed = true;
 					} else {
 						pairTaken = true;
 					}

 					meldTiles[meldCount][0] = (byte) t;
 					meldTiles[meldCount][1] = (byte) t;
 					meldTiles[meldCount][2] = -1;
 					meldCount++;
 				} else if (heldCounts[t]==3) {
 					meldTiles[meldCount][0] = (byte) t;
 					meldTiles[meldCount][1] = (byte) t;
 					meldTiles[meldCount][2] = (byte) t;
 					meldCount++;
 				}
 			}

 			if (!this.groupFailed) {
 				if (pairTaken) {
 					suitStates[player][0] = 2;
 					if (pairTaken) {
 						pairFound = 1;
 					} else {
 						pairFound = 0;
 					}
 				} else {
 					suitStates[player][0] = 1;
 					pairFound = 0;
 				}
 			} else if (!handFailed) {
 				handFailed = true;
 				pairFound = 0;
 			} else {
 				pairFound = 0;
 			}
 		} else if (honorCount>0) {
 			handFailed = true;
 			pairFound = 0;
 		} else {
 			pairFound = 0;
 		}

 		// Each suit is copied into suitCounts and split by analyzeSuit with its code offset.
 		// suitStates records 1 for sets only and 2 for the group that holds the pair.
 		if (suit1Count>0 && (suitRemainders[1]==0 || suitRemainders[1]==2)) {
 			for (int t=7, i=0; t<=15; t++, i++) {
 				suitCounts[i] = heldCounts[t];
 			}

 			this.groupFailed = false;
 			pairTaken = false;
 			analyzeSuit(collectMelds, 7);

 			if (!this.groupFailed) {
 				if (pairTaken) {
 					suitStates[player][1] = 2;
 					// pairFound turns a second group holding a pair into a failure.
 					if (pairFound==0 && pairTaken) {
 						pairFound = 1;
 					} else if (pairFound!=0) {
 						handFailed = true;
 					}
 				} else {
 					suitStates[player][1] = 1;
 				}
 			} else if (!handFailed) {
 				handFailed = true;
 			}
 		} else if (suit1Count>0) {
 			handFailed = true;
 		}

 		if (suit2Count>0 && (suitRemainders[2]==0 || suitRemainders[2]==2)) {
 			for (int t=16, i=0; t<=24; t++, i++) {
 				suitCounts[i] = heldCounts[t];
 			}

 			this.groupFailed = false;
 			pairTaken = false;
 			analyzeSuit(collectMelds, 16);

 			if (!this.groupFailed) {
 				if (pairTaken) {
 					suitStates[player][2] = 2;
 					if (pairFound==0 && pairTaken) {
 						pairFound = 1;
 					} else if (pairFound!=0) {
 						handFailed = true;
 					}
 				} else {
 					suitStates[player][2] = 1;
 				}
 			} else if (!handFailed) {
 				handFailed = true;
 			}
 		} else if (suit2Count>0) {
 			handFailed = true;
 		}

 		if (suit3Count>0 && (suitRemainders[3]==0 || suitRemainders[3]==2)) {
 			for (int t=25, i=0; t<=33; t++, i++) {
 				suitCounts[i] = heldCounts[t];
 			}

 			this.groupFailed = false;
 			pairTaken = false;
 			analyzeSuit(collectMelds, 25);

 			if (!this.groupFailed) {
 				if (pairTaken) {
 					suitStates[player][3] = 2;
 					if (pairFound!=0) {
 						handFailed = true;
 					}
 				} else {
 					suitStates[player][3] = 1;
 				}
 			} else if (!handFailed) {
 				handFailed = true;
 			}
 		} else if (suit3Count>0) {
 			handFailed = true;
 		}

 		this.groupFailed = handFailed;

 		if (!this.groupFailed) {
 			isWin = true;
 		}

 		return isWin;
 	}

	// Tries to split the tile counts into runs, walking down from start to low and up from start to high.
	// result[0] tells whether melds were found; the return value tells whether the split works.
	private static boolean decomposeHand(int[] handCounts, int start, int low, int high, boolean[] result) {
		int leftMelded = 0;
		int leftFailed = 0;
		// Leftward pass: at each rank i from start down to low + 2, the tiles at i are matched
		// with those at i - 1 and i - 2 into runs.
		for (int i = start; i >= low + 2; i--) {
			// Zero at the lowest rank this pass reaches: the two ranks below must be empty, be
			// pairs, or be three-of-a-kinds that are taken off.
			if (i >= 2 && handCounts[i] == 0 && i == low + 2) {
				if (handCounts[i - 1] > 0 && handCounts[i - 1] < 3 || handCounts[i - 2] > 0 && handCounts[i - 2] < 3) {
					if (handCounts[i - 1] != 2 && handCounts[i - 2] != 2) {
						leftFailed = 1;
					} else if (handCounts[i - 1] != 0 && handCounts[i - 2] != 0 && (handCounts[i - 1] != 2 || handCounts[i - 2] != 2)) {
						leftFailed = 1;
					} else {
						leftFailed = 0;
					}
				} else {
					if (handCounts[i - 1] >= 3) {
						handCounts[i - 1] -= 3;
					}
					if (handCounts[i - 2] >= 3) {
						handCounts[i - 2] -= 3;
					}
					if (handCounts[i - 1] > 0 || handCounts[i - 2] > 0) {
						leftFailed = 1;
					}
				}
			} else if (i >= 2 && handCounts[i] == 1) {
				// A single at i needs both lower neighbours.
				if (handCounts[i - 1] > 0 && handCounts[i - 2] > 0) {
					handCounts[i] = 0;
					handCounts[i - 1] = handCounts[i - 1] - 1;
					handCounts[i - 2] = handCounts[i - 2] - 1;
					leftMelded = 1;
				} else {
					leftFailed = 1;
				}
			} else {
				// Two at i: two runs if both neighbours hold two; otherwise one run, which counts
				// as a failure unless i is start.
				if (i >= 2 && handCounts[i] == 2) {
					if (handCounts[i - 1] >= 2 && handCounts[i - 2] >= 2) {
						handCounts[i] = 0;
						handCounts[i - 1] = handCounts[i - 1] - 2;
						handCounts[i - 2] = handCounts[i - 2] - 2;
						leftMelded = 1;
						continue;
					}
					if (handCounts[i - 1] <= 0 || handCounts[i - 2] <= 0) {
						leftFailed = 1;
						continue;
					}
					handCounts[i]--;
					handCounts[i - 1] = handCounts[i - 1] - 1;
					handCounts[i - 2] = handCounts[i - 2] - 1;
					leftMelded = 1;
					if (i == start) {
						continue;
					}
				} else if (i >= 2 && handCounts[i] == 3) {
					// Three at i: three runs if possible, otherwise as many runs as the smaller
					// neighbour allows; again a failure unless i is start.
					if (handCounts[i - 1] >= 3 && handCounts[i - 2] >= 3) {
						handCounts[i] = 0;
						handCounts[i - 1] = handCounts[i - 1] - 3;
						handCounts[i - 2] = handCounts[i - 2] - 3;
						leftMelded = 1;
						continue;
					}
					if (handCounts[i - 1] <= 0 || handCounts[i - 2] <= 0) {
						leftFailed = 1;
						continue;
					}
					int delta = Math.min(handCounts[i - 1], handCounts[i - 2]);
					handCounts[i] -= delta;
					handCounts[i - 1] = handCounts[i - 1] - delta;
					handCounts[i - 2] = handCounts[i - 2] - delta;
					leftMelded = 1;
					if (i == start) {
						continue;
					}
				} else {
					// Empty ranks away from the boundary are passed over.
					if (i < 2 || handCounts[i] != 4) {
						continue;
					}
					if (handCounts[i - 1] == 4 && handCounts[i - 2] == 4) {
						handCounts[i] = 0;
						handCounts[i - 1] = 0;
						handCounts[i - 2] = 0;
						leftMelded = 1;
						continue;
					}
					if (handCounts[i - 1] > 0 && handCounts[i - 2] > 0) {
						int delta = Math.min(handCounts[i - 1], handCounts[i - 2]);
						handCounts[i] -= delta;
						handCounts[i - 1] = handCounts[i - 1] - delta;
						handCounts[i - 2] = handCounts[i - 2] - delta;
						leftMelded = 1;
						if (i == start) {
							continue;
						}
					}
				}
				// Reached after a partial peel away from start, or when four copies cannot be
				// matched.
				leftFailed = 1;
			}
		}

		int rightFailed = 0;
		int rightMelded = 0;
		// The rightward pass mirrors the leftward one with i + 1 and i + 2, working on the counts
		// the leftward pass left behind.
		for (int i = start; i <= high - 2; i++) {
			if (handCounts[i] == 0 && i == high - 2) {
				if (handCounts[i + 1] > 0 && handCounts[i + 1] < 3 || handCounts[i + 2] > 0 && handCounts[i + 2] < 3) {
					if (handCounts[i + 1] != 2 && handCounts[i + 2] != 2) {
						rightFailed = 1;
					} else if (handCounts[i + 1] != 0 && handCounts[i + 2] != 0 && (handCounts[i + 1] != 2 || handCounts[i + 2] != 2)) {
						rightFailed = 1;
					} else {
						rightFailed = 0;
					}
				} else {
					if (handCounts[i + 1] >= 3) {
						handCounts[i + 1] -= 3;
					}
					if (handCounts[i + 2] >= 3) {
						handCounts[i + 2] -= 3;
					}
					if (handCounts[i + 1] > 0 || handCounts[i + 2] > 0) {
						rightFailed = 1;
					}
				}
			} else if (handCounts[i] == 1) {
				if (handCounts[i + 1] > 0 && handCounts[i + 2] > 0) {
					handCounts[i] = 0;
					handCounts[i + 1] = handCounts[i + 1] - 1;
					handCounts[i + 2] = handCounts[i + 2] - 1;
					rightMelded = 1;
				} else {
					rightFailed = 1;
				}
			} else {
				if (handCounts[i] == 2) {
					if (handCounts[i + 1] >= 2 && handCounts[i + 2] >= 2) {
						handCounts[i] = 0;
						handCounts[i + 1] = handCounts[i + 1] - 2;
						handCounts[i + 2] = handCounts[i + 2] - 2;
						rightMelded = 1;
						continue;
					}
					if (handCounts[i + 1] <= 0 || handCounts[i + 2] <= 0) {
						rightFailed = 1;
						continue;
					}
					handCounts[i]--;
					handCounts[i + 1] = handCounts[i + 1] - 1;
					handCounts[i + 2] = handCounts[i + 2] - 1;
					rightMelded = 1;
					if (i == start) {
						continue;
					}
				} else if (handCounts[i] == 3) {
					if (handCounts[i + 1] >= 3 && handCounts[i + 2] >= 3) {
						handCounts[i] = 0;
						handCounts[i + 1] = handCounts[i + 1] - 3;
						handCounts[i + 2] = handCounts[i + 2] - 3;
						rightMelded = 1;
						continue;
					}
					if (handCounts[i + 1] <= 0 || handCounts[i + 2] <= 0) {
						rightFailed = 1;
						continue;
					}
					int delta = Math.min(handCounts[i + 1], handCounts[i + 2]);
					handCounts[i] -= delta;
					handCounts[i + 1] = handCounts[i + 1] - delta;
					handCounts[i + 2] = handCounts[i + 2] - delta;
					rightMelded = 1;
					if (i == start) {
						continue;
					}
				} else {
					if (handCounts[i] != 4) {
						continue;
					}
					if (handCounts[i + 1] == 4 && handCounts[i + 2] == 4) {
						handCounts[i] = 0;
						handCounts[i + 1] = 0;
						handCounts[i + 2] = 0;
						rightMelded = 1;
						continue;
					}
					if (handCounts[i + 1] > 0 && handCounts[i + 2] > 0) {
						int delta = Math.min(handCounts[i + 1], handCounts[i + 2]);
						handCounts[i] -= delta;
						handCounts[i + 1] = handCounts[i + 1] - delta;
						handCounts[i + 2] = handCounts[i + 2] - delta;
						rightMelded = 1;
						if (i == start) {
							continue;
						}
					}
				}
				rightFailed = 1;
			}
		}

		boolean success;
		boolean melded;
		// Both passes clean: success only if some run was taken. Otherwise a clean side with runs
		// still succeeds, and an emptied start rank also succeeds. Example: counts 1,1,1 with
		// start 2, low 0 and high 2 take the run 0..2 leftwards and return true, with result[0]
		// true.
		if (leftFailed == 0 && rightFailed == 0) {
			if (leftMelded == 0 && rightMelded == 0) {
				success = false;
				melded = false;
			} else {
				success = true;
				melded = true;
			}
		} else {
			if (leftFailed == 0 && leftMelded != 0) {
				success = true;
				melded = true;
			} else if (rightFailed == 0 && rightMelded != 0) {
				success = true;
				melded = true;
			} else {
				melded = false;
				success = false;
			}
			if (handCounts[start] == 0) {
				success = true;
			}
		}
		result[0] = melded;
		return success;
	}

	// Draws a tile from the wall (front or back) into the player's free slot.
	private int takeTile(int player, boolean fromFront) {
		// Slots stop at 22 because the slot after the new tile is marked empty as the new end of
		// the hand.
		int slot;
		// claimingSeat -1 marks the tile in play as drawn, not claimed.
		this.claimingSeat = -1;
		slot = 0;
		while(true) {
			if(slot >= 23) {
				break;
			}
			// The first empty slot receives the tile, and slot = 24 then ends the loop after the
			// increment.
			if(this.tileStates[player][slot] == 4) {
				this.tileStates[player][slot] = 0;
				// The two draw ends move apart: drawIndex counts up and wallBackIndex counts down.
				if(fromFront) {
					this.drawnTile = this.wall[this.drawIndex];
					++this.drawIndex;
				}
				else {
					this.drawnTile = this.wall[this.wallBackIndex];
					--this.wallBackIndex;
				}

				this.handTiles[player][slot] = (byte)this.drawnTile;
				this.tileStates[player][slot + 1] = 4;
				this.handTiles[player][slot + 1] = -1;
				slot = 24;
			}

			++slot;
		}

		// Returns checkKong's drawn-tile test (0, 1 or 2) and refreshes heldCounts and handSize
		// for the seat.
		return checkKong(player,true);
	}

	/**
	 * kongTile -1 tells rebuildHand to use drawnTile; with fromHand false, rebuildHand uses
	 * lastTile instead.
	 */
	private void placeTile(int player, byte kongState, boolean fromHand) {
		this.rebuildHand(player, kongState, fromHand, -1);
	}

	/**
	 * Shows an announcement picture, by its actionBitmaps index, beside a seat's hand, plays its
	 * sound and blocks the calling thread for 300 ms. Callers use 0 when a discard is awaited, 1
	 * for chow, 2 kong, 3 a win on a discard, 4 a draw, 5 pong and 6 a win on a drawn tile.
	 */
	private void announceSeat(int action, int seat) {
		int x = MahjongParadise.screenWidth / 2;
		int y = 0;
		// Seat 0's announcement sits below its row and seat 1's above its hand, both centred on
		// the screen width.
		if(seat == 0) {
			y = COMPUTER_HAND_Y + smallTileHeight + smallTileHeight/4+this.actionBitmaps[action].getHeight() / 2;

		}
		else {
			y = HAND_TOP -  smallTileHeight/4- this.actionBitmaps[action].getHeight() / 2;

		}
		// Sound ids are those loaded in init: 3 from raw.pong, 7 from raw.gong, 1 from raw.eat, 5
		// from raw.hu and 6 from raw.self_pick. Actions 0 and 4 play no sound.
		if(action == 5) {
			this.soundPlayer.playSound(3);
		}
		else if(action == 2) {
			this.soundPlayer.playSound(7);
		}
		else if(action == 1) {
			this.soundPlayer.playSound(1);
		}
		else if(action == 3) {
			this.soundPlayer.playSound(5);
		}
		else if(action == 6) {
			this.soundPlayer.playSound(6);
		}

		// hasPendingPenalty changes only for actions 3 and 6, and is true only when seat is 0.
		if(action == 3 || action == 6) {
			this.game.hasPendingPenalty = false;
			if(seat == 0) {
				this.game.hasPendingPenalty = true;
			}
		}

		// onDraw draws the picture once, centred on announceX and announceY, during the drawFrame
		// below, then clears announcePending.
		this.announcePending = true;
		this.announceX = x;
		this.announceY = y;
		this.announcedAction = action;

		drawFrame();
		MahjongView.unsafeSleep(300);
	}

	/**
	 * Small-sprite counterpart of drawTileSprite. The background under the tile is restored first,
	 * so a tile drawn over another does not show both.
	 */
	private void drawTileImage(Canvas canvas, int x, int y, int tile) {
		if(tile >= 0 && tile < 37){
			// Example: smallTileWidth 18 and tile 36 read x 648 to 666.
			tile *= smallTileWidth;
			Rect src = new Rect(tile, 0, smallTileWidth + tile, smallTileHeight);
			Rect dst = new Rect(x, y, smallTileWidth + x, smallTileHeight + y);
			restoreBackground(canvas, x, y, smallTileWidth, smallTileHeight);
			canvas.drawBitmap(this.smallTileSheet,src ,dst ,this.paint);
		}
	}

   /**
    * Scores the finished hand of currentSeat by setting bits in the six words of fanFlags. Tiles
    * 0-3 are counted as wind sets, 4-6 as dragon sets, and 7-15, 16-24 and 25-33 as three suits of
    * nine ranks. Sets found in handTiles are appended to meldTiles after the rows already there.
    * meldCount is never reset here, so meldTiles must have room for those extra rows.
    */
   private void evaluateHand(boolean selfTouchedTile) {
      // chowStarts and pungTiles hold up to five entries; the rest of the method reads them by the
      // counts gathered below.
      int[] chowStarts = new int[5];
      int[] pungTiles = new int[5];
      int[] sameChowRuns = new int[3];
      int[] stepChowRuns = new int[3];
      int[] handCounts = new int[36];
      // winType 0 only bumps dealerRepeats and leaves fanFlags as the previous call left them.
      if (this.winType == 0) {
         ++this.dealerRepeats;
      } else {
         for (int k = 0; k < 6; ++k) {
            this.fanFlags[k] = 0;
         }

         int winTile;
         // With winType 2 the winning tile is lastTile. It is also seeded into the counts in both
         // passes below, alongside the tiles scanned from handTiles.
         if (this.winType == 2) {
            winTile = this.lastTile;
         } else {
            winTile = this.drawnTile;
         }

         // payingSeat becomes 1 for seat 0 and 0 otherwise. It is compared with dealerSeat when the
         // dealer flags are set.
         if (this.currentSeat == 0) {
            this.payingSeat = 1;
         } else {
            this.payingSeat = 0;
         }

         // dealerRepeats keeps counting while the dealer wins (a drawn hand counts too). Otherwise
         // its value moves to endedDealerStreak and the count restarts at 0. A value above 1 sets
         // fanFlags[5] bit 0x400 below.
         if (this.currentSeat == this.dealerSeat) {
            ++this.dealerRepeats;
         } else {
            this.endedDealerStreak = this.dealerRepeats;
            this.dealerRepeats = 0;
         }

         int secondSetMisses = 0;
         int suit1Count = 0;
         int chow22Count = 0;
         // handSize starts at 1 here and grows by one for each concealed tile and by four for each
         // concealed four-tile set.
         this.handSize = 1;
         boolean endWait = false;
         boolean middleWait;
         int concealedPungs;
         int fiveSets;
         byte pairTile;
         // Rows already in meldTiles come from checkWinningHand's split of the concealed tiles;
         // they are scanned first for pairs, three-of-a-kinds, runs and the shape of the wait.
         if (this.meldCount > 0) {
            for (int t = 0; t < 36; ++t) {
               this.heldCounts[t] = 0;
            }

            if (this.winType == 2) {
               this.heldCounts[this.lastTile] = 1;
            }

            pairTile = -1;
            concealedPungs = 0;
            boolean endAtLow = false;
            middleWait = false;
            fiveSets = 0;

            for (int m = 0; m < this.meldCount; ++m) {
               byte first = this.meldTiles[m][0];
               byte second = this.meldTiles[m][1];
               byte third = this.meldTiles[m][2];
               // A row whose first two codes match is a three-of-a-kind when the third matches as
               // well, and the pair otherwise.
               if (first == second) {
                  if (first == third) {
                     pungTiles[concealedPungs] = first;
                     ++concealedPungs;
                     this.heldCounts[first] += 3;
                  } else {
                     this.heldCounts[first] += 2;
                     pairTile = first;
                  }

                  // 11, 20 and 29 are the fifth rank of each suit.
                  if (first == 11 || first == 20 || first == 29) {
                     ++fiveSets;
                  }
               } else if (first >= 7) {
                  int low = Math.min(first, Math.min(second, third));
                  ++this.heldCounts[low];
                  ++this.heldCounts[low + 1];
                  ++this.heldCounts[low + 2];
                  // track whether the winning tile completed a chow at its end or in its middle
                  if (!endWait && !middleWait) {
                     if (low == winTile) {
                        endWait = true;
                        endAtLow = true;
                     } else {
                        int high = Math.max(low, Math.max(second, third));
                        if (high == winTile) {
                           endWait = true;
                        } else if ((high + low) >> 1 == winTile) {
                           middleWait = true;
                        }
                     }
                  } else if (endWait) {
                     if (endAtLow) {
                        if (Math.max(low, Math.max(second, third)) == winTile) {
                           endAtLow = false;
                           endWait = false;
                        }
                     } else {
                        low = Math.min(low, Math.min(second, third));
                        if (low == winTile) {
                           endWait = false;
                        }
                     }
                  } else if (middleWait) {
                     if (low == winTile) {
                        middleWait = false;
                        endWait = true;
                        endAtLow = true;
                     } else if (Math.max(low, Math.max(second, third)) == winTile) {
                        endWait = true;
                        middleWait = false;
                     }
                  }

                  // Runs that start on codes 9..11, or the matching codes of the other suits,
                  // start on ranks 3 to 5 and so contain the fifth rank.
                  if (low >= 9 && low <= 11 || low >= 18 && low <= 20 || low >= 27 && low <= 29) {
                     ++fiveSets;
                  }
               }
            }

            // the winning tile completed the pair: check that it was a single wait
            if (pairTile == winTile) {
               boolean singleWait;
               if (winTile <= 6) {
                  singleWait = true;
               } else if (winTile != 7 && winTile != 16 && winTile != 25) {
                  if (winTile != 15 && winTile != 24 && winTile != 33) {
                     if (this.heldCounts[winTile - 1] == 0 && this.heldCounts[winTile + 1] == 0) {
                        singleWait = true;
                     } else if (this.heldCounts[winTile] == 3) {
                        if (this.heldCounts[winTile - 1] == 0 && this.heldCounts[winTile + 1] == 1 && this.heldCounts[winTile + 2] == 1) {
                           singleWait = winTile == 14 || winTile == 23 || winTile == 32;
                        } else if (this.heldCounts[winTile + 1] == 0 && this.heldCounts[winTile - 1] == 1 && this.heldCounts[winTile - 2] == 1) {
                           singleWait = winTile == 8 || winTile == 17 || winTile == 26;
                        } else if (this.heldCounts[winTile - 1] == 1 && this.heldCounts[winTile + 1] == 1) {
                           if (winTile != 8 && winTile != 17 && winTile != 26) {
                              if (winTile != 14 && winTile != 23 && winTile != 32) {
                                 singleWait = this.heldCounts[winTile - 2] == 0 && this.heldCounts[winTile + 2] == 0;
                              } else {
                                 singleWait = true;
                              }
                           } else {
                              singleWait = true;
                           }
                        } else {
                           singleWait = false;
                        }
                     } else {
                        singleWait = false;
                     }
                  } else if (this.heldCounts[winTile - 1] == 0) {
                     singleWait = true;
                  } else {
                     singleWait = this.heldCounts[winTile - 1] == 1 && this.heldCounts[winTile] == 3 && this.heldCounts[winTile - 3] == 4;
                  }
               } else if (this.heldCounts[winTile + 1] == 0) {
                  singleWait = true;
               } else {
                  singleWait = this.heldCounts[winTile + 1] == 1 && this.heldCounts[winTile] == 3 && this.heldCounts[winTile + 3] == 4;
               }

               if (singleWait) {
                  // Word-4 bit 4 marks a win on a single-tile wait.
                  this.fanFlags[4] |= 4;
               }
            }
         } else {
            middleWait = false;
            pairTile = -1;
            concealedPungs = 0;
            endWait = false;
            fiveSets = 0;
         }

         // Rebuilds both count tables from scratch. heldCounts covers the whole hand, while
         // handCounts leaves out kongs.
         for (int t = 0; t < 36; ++t) {
            this.heldCounts[t] = handCounts[t] = 0;
         }

         if (this.winType == 2) {
            this.heldCounts[this.lastTile] = 1;
            handCounts[this.lastTile] = 1;
         }

         // exposedSets counts revealed sets and exposed four-tile sets; kongCount and
         // concealedKongs count four-tile sets.
         int exposedSets = 0;
         int meldedPungs = 0;
         int kongCount = 0;
         int pos = 0;
         int concealedKongs = 0;

         // Walks at most 24 slots of the seat's row. tileStates 0 is a loose tile. 4 ends the
         // scan. 3 and 2 are four-tile sets, so the walk skips 4 slots. Any other state is a
         // three-tile set, so it skips 3.
         while (pos < 24) {
            byte tile = this.handTiles[this.currentSeat][pos];
            if (this.tileStates[this.currentSeat][pos] == 0) {
               ++this.handSize;
               ++this.heldCounts[tile];
               ++handCounts[tile];
               ++pos;
            } else if (this.tileStates[this.currentSeat][pos] == 4) {
               pos = 24;
            } else {
               // State 3 is a concealed four-tile set that takes four slots.
               if (this.tileStates[this.currentSeat][pos] == 3) {
                  if (tile == 11 || tile == 20 || tile == 29) {
                     ++fiveSets;
                  }

                  this.meldTiles[this.meldCount][0] = tile;
                  this.meldTiles[this.meldCount][1] = tile;
                  this.meldTiles[this.meldCount][2] = tile;
                  this.meldTiles[this.meldCount][3] = tile;
                  ++this.meldCount;
                  pos += 4;
                  ++concealedKongs;
                  ++kongCount;
                  this.heldCounts[tile] = 4;
                  this.handSize += 4;
                  continue;
               }

               // State 2 is an exposed four-tile set; it also counts toward exposedSets.
               if (this.tileStates[this.currentSeat][pos] == 2) {
                  if (tile == 11 || tile == 20 || tile == 29) {
                     ++fiveSets;
                  }

                  this.meldTiles[this.meldCount][0] = tile;
                  this.meldTiles[this.meldCount][1] = tile;
                  this.meldTiles[this.meldCount][2] = tile;
                  this.meldTiles[this.meldCount][3] = tile;
                  ++this.meldCount;
                  this.heldCounts[tile] = 4;
                  pos += 4;
                  ++kongCount;
                  ++exposedSets;
                  continue;
               }

               // Any other state starts a three-tile revealed set: equal first two codes make a
               // three-of-a-kind, otherwise the lowest of the three codes starts a run.
               byte next = this.handTiles[this.currentSeat][pos + 1];
               if (tile == next) {
                  if (tile == 11 || tile == 20 || tile == 29) {
                     ++fiveSets;
                  }

                  // Pungs from handTiles are stored after those from meldTiles, so both share
                  // pungTiles. pungTiles has five slots.
                  pungTiles[concealedPungs + meldedPungs] = tile;
                  ++meldedPungs;
                  this.meldTiles[this.meldCount][0] = tile;
                  this.meldTiles[this.meldCount][1] = tile;
                  this.meldTiles[this.meldCount][2] = tile;
                  this.meldTiles[this.meldCount][3] = -1;
                  ++this.meldCount;
                  this.heldCounts[tile] += 3;
                  handCounts[tile] += 3;
               } else {
                  int low = Math.min(tile, Math.min(next, this.handTiles[this.currentSeat][pos + 2]));
                  if (low >= 9 && low <= 11 || low >= 18 && low <= 20 || low >= 27 && low <= 29) {
                     ++fiveSets;
                  }

                  this.meldTiles[this.meldCount][0] = (byte) low;
                  this.meldTiles[this.meldCount][1] = (byte) (low + 1);
                  this.meldTiles[this.meldCount][2] = (byte) (low + 2);
                  this.meldTiles[this.meldCount][3] = -1;
                  ++this.meldCount;
                  ++this.heldCounts[low];
                  ++handCounts[low];
                  ++this.heldCounts[low + 1];
                  ++handCounts[low + 1];
                  ++this.heldCounts[low + 2];
                  ++handCounts[low + 2];
               }

               pos += 3;
               ++exposedSets;
            }
         }

         // These flags apply only when claimed is false and drawIndex is at most 28. With winType
         // 1, the dealer at drawIndex 27 gets bit 0x8000 and anyone else gets 0x4000. Otherwise
         // discardTotal of 2 or less gives 0x2000.
         if (!this.claimed && this.drawIndex <= 28) {
            if (this.winType == 1) {
               if (this.drawIndex == 27 && this.currentSeat == this.dealerSeat) {
                  this.fanFlags[0] |= 0x8000;
               } else {
                  this.fanFlags[0] |= 0x4000;
               }
            } else if (this.discardTotal <= 2) {
               this.fanFlags[0] |= 0x2000;
            }
         }

         // With winType 1, selfTouchedTile chooses word-3 bit 0x4000 or word-5 bit 0x1000.
         if (this.winType == 1) {
            if (selfTouchedTile) {
               this.fanFlags[3] |= 0x4000;
            } else {
               this.fanFlags[5] |= 0x1000;
            }
         }

         // Word-5 bit 0x800 is set whenever the dealer takes part, as winner or payer; bit 0x400
         // is added when the dealer has won more than once in a row.
         if (this.currentSeat == this.dealerSeat) {
            this.fanFlags[5] |= 0x800;
            if (this.dealerRepeats > 1) {
               this.fanFlags[5] |= 0x400;
            }
         } else if (this.payingSeat == this.dealerSeat) {
            this.fanFlags[5] |= 0x800;
         }

         int fourIndex;
         // fourIndex = 100 stops the scan at the first code held four times outside four-tile
         // sets.
         for (fourIndex = 0; fourIndex < 36; ++fourIndex) {
            if (handCounts[fourIndex] == 4) {
               fourIndex = 100;
            }
         }

         if (fourIndex >= 100) {
            this.fanFlags[4] |= 0x1000;
         }

         if (endWait) {
            this.fanFlags[5] |= 0x8000;
         } else if (middleWait) {
            this.fanFlags[5] |= 0x4000;
         }

         // All four copies of the winning tile are in view.
         if (this.tileCounts[winTile] == 4) {
            this.fanFlags[3] |= 4;
         }

         // No revealed sets and no exposed four-tile sets.
         if (exposedSets == 0) {
            this.fanFlags[3] |= 2;
         }

         // Only the first matching four-tile-set count applies.
         if (kongCount == 4) {
            this.fanFlags[0] |= 0x40;
         } else if (kongCount == 3) {
            this.fanFlags[1] |= 0x80;
         } else if (kongCount == 2 && concealedKongs == 2) {
            this.fanFlags[3] |= 0x200;
         } else if (kongCount == 2 && concealedKongs == 0) {
            this.fanFlags[3] |= 8;
         } else if (kongCount > 0) {
            if (concealedKongs > 0) {
               this.fanFlags[4] |= 0x800;
            }

            if (kongCount > concealedKongs) {
               this.fanFlags[5] |= 0x2000;
            }
         }

         if (exposedSets == 0 && this.winType == 1) {
            this.fanFlags[3] |= 0x10;
         }

         // concealedPungs counts pungs from the meldTiles rows present on entry. meldedPungs
         // counts pungs from handTiles.
         if (concealedPungs == 4) {
            this.fanFlags[1] |= 0x2000;
         } else {
            if (meldedPungs + concealedPungs + kongCount == 4) {
               this.fanFlags[3] |= 0x800;
            }

            if (concealedPungs == 3) {
               this.fanFlags[2] |= 0x800;
            } else if (concealedPungs == 2) {
               this.fanFlags[4] |= 0x100;
            } else if (exposedSets == 4 && this.winType != 1) {
               this.fanFlags[3] |= 0x20;
            }
         }

         // Unless all five sets hold the fifth rank, the tiles are checked for all ranks 6..9 or
         // all ranks 1..4. Rank 5 counts as neither, and any honour rules out both.
         if (fiveSets != 5) {
            boolean allHigh = true;
            int t = 0;
            boolean allLow = true;
            for (; t < 36; ++t) {
               if (this.heldCounts[t] > 0) {
                  if (t > 6 && t != 11 && t != 20 && t != 29) {
                     if (t < 11) {
                        allHigh = false;
                        if (!allLow) {
                           t = 100;
                        }
                     } else if (t <= 15) {
                        allLow = false;
                        if (!allHigh) {
                           t = 100;
                        }
                     } else if (t < 20) {
                        allHigh = false;
                        if (!allLow) {
                           t = 100;
                        }
                     } else if (t <= 24) {
                        allLow = false;
                        if (!allHigh) {
                           t = 100;
                        }
                     } else if (t < 29) {
                        allHigh = false;
                        if (!allLow) {
                           t = 100;
                        }
                     } else if (t <= 33) {
                        allLow = false;
                        if (!allHigh) {
                           t = 100;
                        }
                     }
                  } else {
                     allHigh = false;
                     t = 100;
                     allLow = false;
                  }
               }
            }

            // t reaches 100 once both are ruled out, so t below 100 means at least one survived.
            if (t < 100) {
               if (allHigh) {
                  this.fanFlags[2] |= 0x100;
               } else if (allLow) {
                  this.fanFlags[2] |= 0x80;
               }
            }
         } else {
            this.fanFlags[2] |= 0x400;
         }

         // thirteen orphans: twelve single honours and terminals plus one pair
         boolean handDone;
         // Tried only when at most one row was recorded, because this hand is not split into sets.
         if (this.meldCount <= 1) {
            int orphanPairs = 0;
            int orphanSingles = 0;
            for (int t = 0; t < 36; ++t) {
               int count = this.heldCounts[t];
               if (count == 1) {
                  if (t <= 6 || t == 7 || t == 15 || t == 16 || t == 24 || t == 25 || t == 33) {
                     ++orphanSingles;
                  }
               } else if (count == 2 && (t <= 6 || t == 7 || t == 15 || t == 16 || t == 24 || t == 25 || t == 33)) {
                  ++orphanPairs;
               }
            }

            // Twelve singles and one pair of honours and suit ends set word-0 bit 0x200, and the
            // set patterns below are skipped.
            if (orphanSingles == 12 && orphanPairs == 1) {
               this.fanFlags[0] |= 0x200;
               handDone = true;
            } else {
               handDone = false;
            }
         } else {
            handDone = false;
         }

         // Per-start run counters: 7, 10 and 13 in the first suit, 16, 19 and 22 in the second,
         // 25, 28 and 31 in the third. chow22Count is declared earlier but counted in the loop
         // below.
         int chow7Count = 0;
         int chow10Count = 0;
         int chow13Count = 0;
         int chow16Count = 0;
         int chow19Count = 0;
         int chow25Count = 0;
         int chow28Count = 0;
         int chow31Count = 0;
         int chowTotal = 0;
         int lowSets = 0;
         int midSets = 0;
         int highSets = 0;
         int evenSets = 0;
         int suit2Count = 0;
         int suit3Count = 0;
         if (!handDone) {
            int highTerminalSets = 0;
            int lowTerminalSets = 0;
            int dragonSets = 0;
            int windSets = 0;

            for (int m = 0; m < this.meldCount; ++m) {
               byte first = this.meldTiles[m][0];
               byte second = this.meldTiles[m][1];
               byte third = this.meldTiles[m][2];
               if (first == second && (third == 255 || third != first)) {
                  pairTile = first;
               }

               // Codes 0..3 count as winds and 4..6 as dragons, whether the row is a pair or a
               // set.
               if (first <= 3) {
                  ++windSets;
                  // A pung or kong of prevailingWind sets fanFlags[3] bit 1.
                  if (first == this.prevailingWind && third == first) {
                     this.fanFlags[3] |= 1;
                  }
               } else if (first <= 6) {
                  ++dragonSets;
               } else if (first != second && first != third) {
                  int low = Math.min(first, Math.min(second, third));
                  chowStarts[chowTotal] = low;
                  ++chowTotal;
                  // Runs starting on ranks 1, 4 and 7 fill the low, middle and high counts and the
                  // per-start counters used for straights; runs starting elsewhere only add to
                  // chowTotal.
                  if (low != 7 && low != 16 && low != 25) {
                     if (low != 13 && low != 22 && low != 31) {
                        if (low == 10 || low == 19 || low == 28) {
                           ++midSets;
                           if (low == 10) {
                              ++chow10Count;
                           } else if (low == 19) {
                              ++chow19Count;
                           } else {
                              ++chow28Count;
                           }
                        }
                     } else {
                        ++highSets;
                        if (low == 13) {
                           ++chow13Count;
                        } else if (low == 22) {
                           ++chow22Count;
                        } else {
                           ++chow31Count;
                        }
                     }
                  } else {
                     ++lowSets;
                     if (low == 7) {
                        ++chow7Count;
                     } else if (low == 16) {
                        ++chow16Count;
                     } else {
                        ++chow25Count;
                     }
                  }
               } else if (first == second) {
                  // Three-of-a-kinds and pairs are counted by rank band: 1..3 low, 4..6 middle and
                  // 7..9 high, with suit ends also counted as terminal sets.
                  if (first >= 7 && first <= 9 || first >= 16 && first <= 18 || first >= 25 && first <= 27) {
                     ++lowSets;
                     if (first == 7 || first == 16 || first == 25) {
                        ++lowTerminalSets;
                     }
                  } else if (first >= 10 && first <= 12 || first >= 19 && first <= 21 || first >= 28 && first <= 30) {
                     ++midSets;
                  } else if (first >= 13 && first <= 15 || first >= 22 && first <= 24 || first >= 31 && first <= 33) {
                     ++highSets;
                     if (first == 15 || first == 24 || first == 33) {
                        ++highTerminalSets;
                     }
                  }

                  // An odd offset from the suit's first code is an even rank: 2, 4, 6 or 8.
                  if ((first >= 25 ? first - 25 : first >= 16 ? first - 16 : first - 7) % 2 == 1) {
                     ++evenSets;
                  }
               }
            }

            if (chowTotal == 4) {
               this.fanFlags[4] |= 0x2000;
            }

            // The pair row counts as well, so five means every row is an honour row.
            if (windSets + dragonSets == 5 && pairTile <= 6) {
               this.fanFlags[1] |= 0x4000;
            }

            if (chow7Count == 1 && chow13Count == 1 || chow16Count == 1 && chow22Count == 1 || chow25Count == 1 && chow31Count == 1) {
               this.fanFlags[4] |= 0x10;
            }

            // A terminal pair does not count toward the terminal-set bit.
            if (lowTerminalSets + highTerminalSets > 0) {
               int terminalSets = lowTerminalSets + highTerminalSets;
               if ((pairTile == 7 || pairTile == 15 || pairTile == 16 || pairTile == 24 || pairTile == 25 || pairTile == 33 ? terminalSets - 1 : terminalSets) > 0) {
                  this.fanFlags[4] |= 0x20;
               }
            }

            if (windSets == 0 && dragonSets == 0 && this.heldCounts[7] == 0 && this.heldCounts[15] == 0 && this.heldCounts[16] == 0 && this.heldCounts[24] == 0
                    && this.heldCounts[25] == 0 && this.heldCounts[33] == 0) {
               this.fanFlags[4] |= 0x400;
            }

            // No honour rows at all.
            if (windSets == 0 && dragonSets == 0) {
               this.fanFlags[4] |= 1;
            }

            // No runs and no middle-rank sets: only terminal or honour sets.
            if (lowSets == lowTerminalSets && highSets == highTerminalSets && midSets == 0 && chowTotal == 0) {
               if (windSets == 0 && dragonSets == 0) {
                  this.fanFlags[1] |= 0x8000;
               } else if (lowTerminalSets > 0 || highTerminalSets > 0) {
                  this.fanFlags[1] |= 0x100;
               }
            } else if (windSets == 0 && dragonSets == 0 && highSets == 5) {
               this.fanFlags[1] |= 8;
            } else if (windSets == 0 && dragonSets == 0 && midSets == 5) {
               this.fanFlags[1] |= 4;
            } else if (windSets == 0 && dragonSets == 0 && lowSets == 5) {
               this.fanFlags[1] |= 2;
            }

            // Four wind rows: word-0 bit 0x800 when the pair is not a wind, 0x10 when it is.
            if (windSets == 4) {
               if (pairTile > 3) {
                  this.fanFlags[0] |= 0x800;
               } else {
                  this.fanFlags[0] |= 0x10;
               }
            }

            // The number of dragon rows, together with whether the pair is a dragon, selects among
            // word-0 bits 8 and 0x400, word-4 bit 0x8000 and word-3 bit 0x100.
            if (dragonSets == 3) {
               if (pairTile > 3 && pairTile < 7) {
                  this.fanFlags[0] |= 8;
               } else {
                  this.fanFlags[0] |= 0x400;
               }
            } else if (dragonSets == 2) {
               if (pairTile > 3 && pairTile < 7) {
                  this.fanFlags[4] |= 0x8000;
               } else {
                  this.fanFlags[3] |= 0x100;
               }
            } else if (dragonSets == 1 && (pairTile <= 3 || pairTile >= 7)) {
               this.fanFlags[4] |= 0x8000;
            }

            // firstSetMisses counts tiles other than 8, 9, 10, 12, 14 and code 5; secondSetMisses
            // counts tiles other than 7, 11, 13, 15 and code 4. Suit tiles add their count,
            // honours one per held code.
            int firstSetMisses = 0;
            for (int t = 0; t < 36; ++t) {
               int count = this.heldCounts[t];
               if (count > 0 && t >= 7) {
                  if ((t < 8 || t > 10) && t != 12 && t != 14) {
                     firstSetMisses += count;
                  }

                  if (t != 7 && t != 11 && t != 13 && t != 15) {
                     secondSetMisses += count;
                  }

                  if (t <= 15) {
                     suit1Count += count;
                  } else if (t <= 24) {
                     suit2Count += count;
                  } else if (t <= 33) {
                     suit3Count += count;
                  }
               } else if (count > 0) {
                  if (t != 5) {
                     ++firstSetMisses;
                  }

                  if (t != 4) {
                     ++secondSetMisses;
                  }
               }
            }

            // No misses against the first set gives word-0 bit 0x100, plus word-1 bit 1 when there
            // are no dragon rows.
            if (firstSetMisses == 0) {
               this.fanFlags[0] |= 0x100;
               if (dragonSets == 0) {
                  this.fanFlags[1] |= 1;
               }
            } else if (secondSetMisses == 0) {
               this.fanFlags[0] |= 0x80;
               if (dragonSets == 0) {
                  this.fanFlags[1] |= 1;
               }
            }

            // All three suits together with winds and dragons, or exactly two suits.
            if (suit1Count > 0 && suit2Count > 0 && suit3Count > 0 && windSets > 0 && dragonSets > 0) {
               this.fanFlags[3] |= 0x40;
            } else if (suit1Count == 0 && suit2Count > 0 && suit3Count > 0 || suit2Count == 0 && suit1Count > 0 && suit3Count > 0
                    || suit3Count == 0 && suit1Count > 0 && suit2Count > 0) {
               this.fanFlags[4] |= 8;
            }

            // One suit only: word-1 bit 1 without honours, word-3 bit 0x400 with them.
            if (suit1Count > 0 && suit2Count == 0 && suit3Count == 0 || suit2Count > 0 && suit1Count == 0 && suit3Count == 0 || suit3Count > 0 && suit1Count == 0 && suit2Count == 0) {
               if (dragonSets == 0 && windSets == 0) {
                  this.fanFlags[1] |= 1;
               } else {
                  this.fanFlags[3] |= 0x400;
               }
            }

            // one suit only: nine gates, or a weighted sum of the suit's tiles
            if (windSets == 0 && dragonSets == 0 && (suit1Count >= 14 || suit2Count >= 14 || suit3Count >= 14) && (suit1Count >= 14 && suit2Count == 0 && suit3Count == 0
                    || suit1Count == 0 && suit2Count >= 14 && suit3Count == 0 || suit1Count == 0 && suit2Count == 0 && suit3Count >= 14)) {
               int suitStart;
               if (suit1Count >= 14) {
                  suitStart = 7;
               } else if (suit2Count >= 14) {
                  suitStart = 16;
               } else {
                  suitStart = 25;
               }

               int t;
               // Each middle rank must be held once and each end rank three times, plus one extra
               // copy on the winning tile's rank. t = 100 marks a failure, so t below 50 after the
               // loop means every rank passed.
               for (t = suitStart; t <= suitStart + 8; ++t) {
                  if (t != suitStart && t != suitStart + 8) {
                     if (this.heldCounts[t] == 0 || this.heldCounts[t] >= 3) {
                        t = 100;
                        continue;
                     }

                     if ((winTile != t || this.heldCounts[t] != 1) && (winTile == t || this.heldCounts[t] != 2)) {
                        continue;
                     }
                  } else if (this.heldCounts[t] >= 3) {
                     if (winTile == t && this.heldCounts[t] == 3 || winTile != t && this.heldCounts[t] == 4) {
                        t = 100;
                     }
                     continue;
                  }

                  t = 100;
               }

               if (t < 50) {
                  this.fanFlags[0] |= 0x1000;
                  handDone = true;
               } else if (chowTotal == 4 && lowSets == 2 && highSets == 2) {
                  if (suit1Count == 14 && pairTile == 11 || suit2Count == 14 && pairTile == 20 || suit3Count == 14 && pairTile == 29) {
                     this.fanFlags[1] |= 0x1000;
                     handDone = true;
                  }
               } else {
                  // Example: ranks 9,9,9,8,8,8,7,7,7,6,6,6,5,5 weigh 27 + 24 + 21 + 18 + 10 = 100,
                  // enough for word-0 bit 2.
                  short weightSum = 0;
                  for (int w = suitStart; w <= suitStart + 8; ++w) {
                     int count = this.heldCounts[w];
                     if (count > 0) {
                        weightSum += count * (w - suitStart + 1);
                     }
                  }

                  if (weightSum >= 100) {
                     this.fanFlags[0] |= 2;
                  }
               }
            }
         }

         if (!handDone) {
            // Runs starting on ranks 1, 4 and 7 of one suit with nine or more tiles of it; the
            // test on the counts of codes 0 and 3 then picks word-0 bit 4 over word-2 bit 0x8000.
            if (suit1Count >= 9 && chow10Count > 0 && chow7Count > 0 && chow13Count > 0 || suit2Count >= 9 && chow19Count > 0 && chow16Count > 0 && chow22Count > 0
                    || suit3Count >= 9 && chow28Count > 0 && chow25Count > 0 && chow31Count > 0) {
               if (this.heldCounts[0] == 3 && this.heldCounts[3] == 2 || this.heldCounts[0] == 2 && this.heldCounts[3] == 3) {
                  this.fanFlags[0] |= 4;
               } else {
                  this.fanFlags[2] |= 0x8000;
               }
            } else if (chowTotal == 4 && lowSets == 2 && highSets == 2) {
               // Two low and two high runs in two suits plus a fifth-rank pair in the third suit.
               boolean mixedStraight = false;
               if (pairTile == 11 && chow16Count == 1 && chow22Count == 1 && chow25Count == 1 && chow31Count == 1) {
                  mixedStraight = true;
               } else if (pairTile == 20 && chow7Count == 1 && chow13Count == 1 && chow25Count == 1 && chow31Count == 1) {
                  mixedStraight = true;
               } else if (pairTile == 29 && chow7Count == 1 && chow13Count == 1 && chow16Count == 1 && chow22Count == 1) {
                  mixedStraight = true;
               }

               if (mixedStraight) {
                  this.fanFlags[2] |= 0x4000;
                  handDone = true;
               }
            }
         }

         // patterns made of pungs
         if (!handDone && concealedPungs + meldedPungs > 1) {
            int pungTotal = concealedPungs + meldedPungs;
            int[][] suitPungs = new int[3][3];
            // Sorts pungTiles in ascending order by swapping each later, smaller entry forward.
            for (int a = 0; a < pungTotal; ++a) {
               int current = pungTiles[a];
               for (int b = a + 1; b < pungTotal; ++b) {
                  int other = pungTiles[b];
                  if (current > other) {
                     pungTiles[b] = current;
                     pungTiles[a] = other;
                     current = other;
                  }
               }
            }

            // suitPungs[suit] lists up to three three-of-a-kind ranks (0..8) per suit, with -1 for
            // none.
            suitPungs[0][0] = suitPungs[0][1] = suitPungs[0][2] = -1;
            suitPungs[1][0] = suitPungs[1][1] = suitPungs[1][2] = -1;
            suitPungs[2][0] = suitPungs[2][1] = suitPungs[2][2] = -1;

            for (int a = 0; a < pungTotal; ++a) {
               int rank = pungTiles[a];
               if (pungTiles[a] >= 7 && pungTiles[a] <= 15) {
                  rank -= 7;
                  if (suitPungs[0][0] == -1) {
                     suitPungs[0][0] = rank;
                  } else if (suitPungs[0][1] == -1) {
                     suitPungs[0][1] = rank;
                  } else if (suitPungs[0][2] == -1) {
                     suitPungs[0][2] = rank;
                  }
               } else if (pungTiles[a] >= 16 && pungTiles[a] <= 24) {
                  rank -= 16;
                  if (suitPungs[1][0] == -1) {
                     suitPungs[1][0] = rank;
                  } else if (suitPungs[1][1] == -1) {
                     suitPungs[1][1] = rank;
                  } else if (suitPungs[1][2] == -1) {
                     suitPungs[1][2] = rank;
                  }
               } else if (pungTiles[a] >= 25 && pungTiles[a] <= 33) {
                  rank -= 25;
                  if (suitPungs[2][0] == -1) {
                     suitPungs[2][0] = rank;
                  } else if (suitPungs[2][1] == -1) {
                     suitPungs[2][1] = rank;
                  } else if (suitPungs[2][2] == -1) {
                     suitPungs[2][2] = rank;
                  }
               }
            }

            int stepPungs = 0;
            int maxSameRank = 0;
            // Takes every pung rank of suits 0 and 1 and counts matches in the suits after it. A
            // result of 3 means the same rank appears in all three suits.
            for (int slot = 0; slot < 6; ++slot) {
               int rank = suitPungs[slot / 3][slot % 3];
               if (rank >= 0) {
                  int sameRank = 1;
                  for (int suit = slot / 3 + 1; suit < 3; ++suit) {
                     for (int k = 0; k < 3; ++k) {
                        int other = suitPungs[suit][k];
                        if (other >= 0) {
                           if (rank == other) {
                              ++sameRank;
                           }
                        } else {
                           k = 3;
                        }
                     }
                  }

                  maxSameRank = Math.max(maxSameRank, sameRank);
               }
            }

            // A missing second or third slot copies the one before it, so the column checks below
            // can compare across suits.
            for (int suit = 0; suit < 3; ++suit) {
               if (suitPungs[suit][0] >= 0 && suitPungs[suit][1] == -1) {
                  suitPungs[suit][1] = suitPungs[suit][0];
               } else if (suitPungs[suit][1] >= 0 && suitPungs[suit][2] == -1) {
                  suitPungs[suit][2] = suitPungs[suit][1];
               }
            }

            // Columns 0 and 1 are sorted ascending down the three suits, leaving -1 entries in
            // place.
            for (int col = 0; col < 2; ++col) {
               for (int row = 0; row < 2; ++row) {
                  int value = suitPungs[row][col];
                  if (value >= 0) {
                     for (int other = row + 1; other < 3; ++other) {
                        int otherValue = suitPungs[other][col];
                        if (otherValue >= 0 && otherValue < value) {
                           suitPungs[row][col] = otherValue;
                           suitPungs[other][col] = value;
                           value = otherValue;
                        }
                     }
                  }
               }
            }

            // A column holding ranks r, r+1 and r+2 across the three suits sets stepPungs.
            for (int col = 0; col < 2; ++col) {
               int first = suitPungs[0][col];
               int second = suitPungs[1][col];
               int third = suitPungs[2][col];
               if (first >= 0 && second == first + 1 && third == first + 2) {
                  stepPungs = 3;
               }
            }

            if (pungTotal == 4) {
               // pungTiles[0] >= 7 keeps honour pungs out of the consecutive test.
               // (t + 2) / 9 is 0 for honours and 1 to 3 for the suits: equal values keep a run in one suit.
               if (pungTiles[0] >= 7 && (pungTiles[0] + 2) / 9 == (pungTiles[3] + 2) / 9 && pungTiles[1] == pungTiles[0] + 1 && pungTiles[2] == pungTiles[1] + 1 && pungTiles[3] == pungTiles[2] + 1) {
                  this.fanFlags[1] |= 0x400;
                  handDone = true;
               } else if (pungTiles[0] >= 7 && (pungTiles[0] + 2) / 9 == (pungTiles[2] + 2) / 9 && pungTiles[1] == pungTiles[0] + 1 && pungTiles[2] == pungTiles[1] + 1) {
                  this.fanFlags[1] |= 0x20;
                  handDone = true;
               } else if (pungTiles[1] >= 7 && (pungTiles[1] + 2) / 9 == (pungTiles[3] + 2) / 9 && pungTiles[2] == pungTiles[1] + 1 && pungTiles[3] == pungTiles[2] + 1) {
                  this.fanFlags[1] |= 0x20;
                  handDone = true;
               } else if (pairTile >= 8 && evenSets == 5) {
                  this.fanFlags[1] |= 0x10;
                  handDone = true;
               }
            }

            if (!handDone && pungTotal >= 2) {
               // With three pungs, pungTiles[3] is still 0 from allocation, so the second clause
               // cannot match; with two, pungTiles[2] is 0 as well and neither can.
               if (pungTiles[0] >= 7 && (pungTiles[0] + 2) / 9 == (pungTiles[2] + 2) / 9 && pungTiles[1] == pungTiles[0] + 1 && pungTiles[2] == pungTiles[1] + 1
                       || pungTiles[1] >= 7 && (pungTiles[1] + 2) / 9 == (pungTiles[3] + 2) / 9 && pungTiles[2] == pungTiles[1] + 1 && pungTiles[3] == pungTiles[2] + 1) {
                  if (concealedPungs == 3 && chowTotal == 1 && pungTiles[0] == chowStarts[0]) {
                     this.fanFlags[1] |= 0x800;
                     handDone = true;
                  } else {
                     this.fanFlags[1] |= 0x20;
                     handDone = true;
                  }
               } else if (maxSameRank == 3) {
                  // The same rank in all three suits sets word-2 bit 0x1000; in two suits, word-4
                  // bit 0x200 follows below.
                  this.fanFlags[2] |= 0x1000;
                  handDone = true;
               } else {
                  if (maxSameRank == 2) {
                     this.fanFlags[4] |= 0x200;
                     handDone = true;
                  }

                  if (stepPungs == 3) {
                     this.fanFlags[2] |= 4;
                     handDone = true;
                  }
               }
            }
         }

         // patterns made of chows
         if (!handDone && chowTotal > 1) {
            // Same ascending sort, for run starts.
            for (int a = 0; a < chowTotal; ++a) {
               int current = chowStarts[a];
               for (int b = a + 1; b < chowTotal; ++b) {
                  int other = chowStarts[b];
                  if (current > other) {
                     chowStarts[b] = current;
                     chowStarts[a] = other;
                     current = other;
                  }
               }
            }

            int stepRunIndex = 0;
            sameChowRuns[2] = 0;
            sameChowRuns[1] = 0;
            sameChowRuns[0] = 0;
            stepChowRuns[2] = 0;
            stepChowRuns[1] = 0;
            stepChowRuns[0] = 0;

            // stepChowRuns keeps lengths of chains of starts rising by 1 or 2, largest first as
            // far as the insertions below order them; a chain of 3 or more ends the search.
            for (int a = 0; a < chowTotal - 1; ++a) {
               int current = chowStarts[a];
               int run = 1;
               for (int b = a + 1; b < chowTotal; ++b) {
                  int next = chowStarts[b];
                  if (next > current && current >= next - 2) {
                     ++run;
                     current = next;
                  } else {
                     b = chowTotal;
                  }
               }

               if (run > 1) {
                  if (stepRunIndex != 0) {
                     if (stepRunIndex == 1) {
                        if (run > stepChowRuns[0]) {
                           stepChowRuns[1] = stepChowRuns[0];
                           stepChowRuns[0] = run;
                        } else {
                           stepChowRuns[stepRunIndex] = run;
                        }
                     } else if (run > stepChowRuns[0]) {
                        stepChowRuns[2] = stepChowRuns[1];
                        stepChowRuns[1] = stepChowRuns[0];
                        stepChowRuns[0] = run;
                     } else if (run > stepChowRuns[1]) {
                        stepChowRuns[2] = stepChowRuns[1];
                        stepChowRuns[1] = run;
                     } else {
                        stepChowRuns[stepRunIndex] = run;
                     }
                  } else {
                     stepChowRuns[stepRunIndex] = run;
                  }

                  if (run >= 3) {
                     a = chowTotal;
                  }

                  ++stepRunIndex;
               }
            }

            int sameRunIndex = 0;
            // sameChowRuns does the same for identical starts.
            for (int a = 0; a < chowTotal - 1; ++a) {
               int current = chowStarts[a];
               int run = 1;
               for (int b = a + 1; b < chowTotal; ++b) {
                  if (current == chowStarts[b]) {
                     ++run;
                  } else {
                     b = chowTotal;
                  }
               }

               if (run > 1) {
                  if (sameRunIndex != 0) {
                     if (sameRunIndex == 1) {
                        if (run > sameChowRuns[0]) {
                           sameChowRuns[1] = sameChowRuns[0];
                           sameChowRuns[0] = run;
                        } else {
                           sameChowRuns[sameRunIndex] = run;
                        }
                     } else if (run > sameChowRuns[0]) {
                        sameChowRuns[2] = sameChowRuns[1];
                        sameChowRuns[1] = sameChowRuns[0];
                        sameChowRuns[0] = run;
                     } else if (run > sameChowRuns[1]) {
                        sameChowRuns[2] = sameChowRuns[1];
                        sameChowRuns[1] = run;
                     } else {
                        sameChowRuns[sameRunIndex] = run;
                     }
                  } else {
                     sameChowRuns[sameRunIndex] = run;
                  }

                  ++sameRunIndex;
               }
            }

            // Three runs on ranks 1, 4 and 7 spread over three different suits: suitBits marks 8,
            // 4 and 2 per suit, and each bit must be found in a suit that an earlier bit has not
            // used.
            if (chowTotal >= 3 && highSets > 0 && midSets > 0 && lowSets > 0 && suit1Count >= 3 && suit2Count >= 3 && suit3Count >= 3) {
               int[] suitBits = new int[3];
               for (int a = 0; a < chowTotal; ++a) {
                  int start = chowStarts[a];
                  if (start != 7 && start != 16 && start != 25) {
                     if (start != 10 && start != 19 && start != 28) {
                        if (start == 13 || start == 22 || start == 31) {
                           if (start == 13) {
                              suitBits[0] |= 2;
                           } else if (start == 22) {
                              suitBits[1] |= 2;
                           } else {
                              suitBits[2] |= 2;
                           }
                        }
                     } else if (start == 10) {
                        suitBits[0] |= 4;
                     } else if (start == 19) {
                        suitBits[1] |= 4;
                     } else {
                        suitBits[2] |= 4;
                     }
                  } else if (start == 7) {
                     suitBits[0] |= 8;
                  } else if (start == 16) {
                     suitBits[1] |= 8;
                  } else {
                     suitBits[2] |= 8;
                  }
               }

               // bit walks 8, 4, 2; a suit that supplies a bit is cleared so it cannot supply
               // another, and step reaches 3 only when all three were found.
               int bit = 8;
               int step;
               for (step = 0; step < 3; ++step) {
                  int suit;
                  for (suit = 0; suit < 3; ++suit) {
                     if (bit == (suitBits[suit] & bit)) {
                        suitBits[suit] = 0;
                        suit = 100;
                     }
                  }

                  if (suit >= 100) {
                     bit >>= 1;
                  } else {
                     step = 100;
                  }
               }

               if (step < 10) {
                  this.fanFlags[2] |= 0x10;
                  handDone = true;
               }
            } else if (sameChowRuns[0] == 4) {
               // Otherwise the longest same-start or stepped chain chooses one bit, checked from
               // four equal starts down to two.
               this.fanFlags[1] |= 0x800;
               handDone = true;
            } else if (stepChowRuns[0] == 4) {
               this.fanFlags[1] |= 0x200;
               handDone = true;
            } else if (sameChowRuns[0] == 3) {
               this.fanFlags[1] |= 0x40;
               handDone = true;
            } else if (stepChowRuns[0] == 3) {
               this.fanFlags[2] |= 0x2000;
               handDone = true;
            } else if (sameChowRuns[0] == 2) {
               this.fanFlags[4] |= 0x80;
            }

            // suitChows lists up to three run start ranks (0..6) per suit in hand order;
            // gapOfThree notes two starts three ranks apart within one suit.
            if (chowTotal >= 2) {
               boolean gapOfThree = false;
               int[][] suitChows = new int[3][3];
               suitChows[0][0] = suitChows[0][1] = suitChows[0][2] = -1;
               suitChows[1][0] = suitChows[1][1] = suitChows[1][2] = -1;
               suitChows[2][0] = suitChows[2][1] = suitChows[2][2] = -1;

               for (int a = 0; a < chowTotal; ++a) {
                  if (chowStarts[a] >= 7 && chowStarts[a] <= 13) {
                     int rank = chowStarts[a] - 7;
                     if (suitChows[0][0] == -1) {
                        suitChows[0][0] = rank;
                     } else if (suitChows[0][1] == -1) {
                        suitChows[0][1] = rank;
                        if (rank - suitChows[0][0] == 3 || suitChows[0][0] - rank == 3) {
                           gapOfThree = true;
                        }
                     } else if (suitChows[0][2] == -1) {
                        suitChows[0][2] = rank;
                        if (rank - suitChows[0][0] == 3 || suitChows[0][0] - rank == 3 || rank - suitChows[0][1] == 3
                                || suitChows[0][1] - rank == 3) {
                           gapOfThree = true;
                        }
                     }
                  } else if (chowStarts[a] >= 16 && chowStarts[a] <= 22) {
                     int rank = chowStarts[a] - 16;
                     if (suitChows[1][0] == -1) {
                        suitChows[1][0] = rank;
                     } else if (suitChows[1][1] == -1) {
                        suitChows[1][1] = rank;
                        if (rank - suitChows[1][0] == 3 || suitChows[1][0] - rank == 3) {
                           gapOfThree = true;
                        }
                     } else if (suitChows[1][2] == -1) {
                        suitChows[1][2] = rank;
                        if (rank - suitChows[1][0] == 3 || suitChows[1][0] - rank == 3 || rank - suitChows[1][1] == 3
                                || suitChows[1][1] - rank == 3) {
                           gapOfThree = true;
                        }
                     }
                  } else if (chowStarts[a] >= 25 && chowStarts[a] <= 31) {
                     int rank = chowStarts[a] - 25;
                     if (suitChows[2][0] == -1) {
                        suitChows[2][0] = rank;
                     } else if (suitChows[2][1] == -1) {
                        suitChows[2][1] = rank;
                        if (rank - suitChows[2][0] == 3 || suitChows[2][0] - rank == 3) {
                           gapOfThree = true;
                        }
                     } else if (suitChows[2][2] == -1) {
                        suitChows[2][2] = rank;
                        if (rank - suitChows[2][0] == 3 || suitChows[2][0] - rank == 3 || rank - suitChows[2][1] == 3
                                || suitChows[2][1] - rank == 3) {
                           gapOfThree = true;
                        }
                     }
                  }
               }

               if (gapOfThree) {
                  this.fanFlags[4] |= 2;
               }

               // Missing entries copy the previous start, so every suit with a run has three
               // comparable entries.
               boolean everySuitHasChow = true;
               for (int suit = 0; suit < 3; ++suit) {
                  if (suitChows[suit][0] >= 0) {
                     int last = suitChows[suit][0];
                     for (int k = 1; k < 3; ++k) {
                        if (suitChows[suit][k] == -1) {
                           suitChows[suit][k] = last;
                        } else {
                           last = suitChows[suit][k];
                        }
                     }
                  } else {
                     everySuitHasChow = false;
                  }
               }

               if (chowTotal >= 2) {
                  boolean sharedRank = false;
                  for (int suit = 0; suit < 2 && !sharedRank; ++suit) {
                     for (int k = 0; k < 3 && !sharedRank; ++k) {
                        int rank = suitChows[suit][k];
                        if (rank >= 0) {
                           for (int otherSuit = suit + 1; otherSuit < 3 && !sharedRank; ++otherSuit) {
                              for (int m = 0; m < 3 && !sharedRank; ++m) {
                                 int otherRank = suitChows[otherSuit][m];
                                 if (otherRank >= 0) {
                                    if (otherRank == rank) {
                                       sharedRank = true;
                                    }
                                 } else {
                                    m = 3;
                                 }
                              }
                           }
                        }
                     }
                  }

                  if (sharedRank) {
                     this.fanFlags[4] |= 0x40;
                  }
               }

               if (chowTotal >= 3 && everySuitHasChow) {
                  // The same start rank in all three suits, in column 0 or 1, sets word-2 bit 8.
                  if (suitChows[0][0] == suitChows[1][0] && suitChows[0][0] == suitChows[2][0]
                          || suitChows[0][1] == suitChows[1][1] && suitChows[0][1] == suitChows[2][1]) {
                     this.fanFlags[2] |= 8;
                     handDone = true;
                  }

                  if (!handDone) {
                     for (int col = 0; col < 2; ++col) {
                        for (int row = 0; row < 2; ++row) {
                           int value = suitChows[row][col];
                           for (int other = row + 1; other < 3; ++other) {
                              int otherValue = suitChows[other][col];
                              if (otherValue < value) {
                                 suitChows[row][col] = otherValue;
                                 suitChows[other][col] = value;
                                 value = otherValue;
                              }
                           }
                        }
                     }

                     if ((suitChows[0][0] == suitChows[1][0] - 1 || suitChows[0][0] == suitChows[1][0] - 2)
                             && (suitChows[1][0] == suitChows[2][0] - 1 || suitChows[1][0] == suitChows[2][0] - 2) || (suitChows[0][1]
                             == suitChows[1][1] - 1 || suitChows[0][1] == suitChows[1][1] - 2)
                             && (suitChows[1][1] == suitChows[2][1] - 1 || suitChows[1][1] == suitChows[2][1] - 2)) {
                        this.fanFlags[3] |= 0x80;
                        handDone = true;
                     }
                  }
               }
            }
         }

         // pairs only: seven consecutive pairs or seven pairs
         if (!handDone) {
            // All tiles 0..33 are scanned, so honour pairs count in pairCount. Any count other
            // than 0 or 2 aborts the scan. A zero count drops a run of fewer than seven pairs.
            int runStart = -1;
            int pairCount = 0;
            int runEnd = -1;
            for (int t = 0; t <= 33; ++t) {
               if (this.heldCounts[t] == 2) {
                  if (runStart == -1) {
                     runEnd = t;
                     runStart = t;
                  } else {
                     runEnd = t;
                  }
                  ++pairCount;
               } else if (this.heldCounts[t] > 0) {
                  t = 100;
               } else if (runStart >= 0 && runEnd - runStart < 6) {
                  runEnd = -1;
                  runStart = -1;
               }
            }

            // With no break in a pair run, seven consecutive pairs end six codes after the run's
            // start. For example, pairs on 9..15 give runStart 9 + 6 = 15 = runEnd. After an abort
            // with runStart at -1, the sum is 5, which never matches.
            // The run's ends must share a suit, (t + 2) / 9, so pairs on 13..19 do not count.
            runStart += 6;
            if (runEnd == runStart && (runEnd - 4) / 9 == (runEnd + 2) / 9) {
               this.fanFlags[0] |= 0x20;
            } else if (pairCount == 7) {
               this.fanFlags[5] |= 8;
            }
         }
      }
   }

 // Removes runs and pungs from the tile counts in suitCounts[start..end];
 // when saveMeld is set the removed sets are stored in meldTiles.
 private boolean formSets(int start, int end, boolean saveMeld, int suitBase)
 {
  boolean partial = false;
  for(int idx = start; idx <= end; idx++) 
  {
   if (!partial)
   {
    if (suitCounts[idx] > 0)
    {
     if (suitCounts[idx] == 1)
     {
      if (idx + 2 <= end)
      {
       if (suitCounts[idx + 1] > 0 && suitCounts[idx + 2] > 0)
       {
        suitCounts[idx]--;
        suitCounts[idx + 1]--;
        suitCounts[idx + 2]--;
        if (saveMeld)
        {
         meldTiles[meldCount][0] = (byte)(idx + suitBase);
         meldTiles[meldCount][1] = (byte)(idx + 1 + suitBase);
         meldTiles[meldCount][2] = (byte)(idx + 2 + suitBase);
         meldTiles[meldCount][3] = -1; 
         meldCount++;
        }
       }
       else
       {
        partial = true;
       }
      }
      else
      {
       partial = true;
      }
     }
     else if (suitCounts[idx] == 2)
     {
      if (idx + 2 <= end)
      {
       if (suitCounts[idx + 1] >= 2 && suitCounts[idx + 2] >= 2)
       {
        suitCounts[idx] -= 2;
        suitCounts[idx + 1] -= 2;
        suitCounts[idx + 2] -= 2;
        if (saveMeld)
        {
         for (int tupleIndex = 0; tupleIndex < 2; tupleIndex++)
         {
          meldTiles[meldCount][0] = (byte)(idx + suitBase);
          meldTiles[meldCount][1] = (byte)(idx + 1 + suitBase);
          meldTiles[meldCount][2] = (byte)(idx + 2 + suitBase);
          meldTiles[meldCount][3] = -1; 
          meldCount++;
         }
        }
       }
       else
       {
        partial = true;
       }
      }
      else
      {
       partial = true;
      }
     }
     else if (suitCounts[idx] == 3)
     {
      //pung
      suitCounts[idx] = 0;
      if (saveMeld)
      {
       meldTiles[meldCount][0] = (byte)(idx + suitBase);
       meldTiles[meldCount][1] = (byte)(idx + suitBase);
       meldTiles[meldCount][2] = (byte)(idx + suitBase);
       meldTiles[meldCount][3] = -1; 
       meldCount++;
      }
     }
     else if (suitCounts[idx] == 4)
     {
      if (idx + 2 <= end)
      {
       if (suitCounts[idx + 1] > 0 && suitCounts[idx + 2] > 0)
       {
        if (suitCounts[idx + 1] == 4 && suitCounts[idx + 2] == 4)
        {
         suitCounts[idx] = 0;
         suitCounts[idx + 1] = 0;
         suitCounts[idx + 2] = 0;
         if (saveMeld)
         {
          for (int tupleIndex = 0; tupleIndex < 4; tupleIndex++)
          {
           meldTiles[meldCount][0] = (byte)(idx + suitBase);
           meldTiles[meldCount][1] = (byte)(idx + 1 + suitBase);
           meldTiles[meldCount][2] = (byte)(idx + 2 + suitBase);
           meldTiles[meldCount][3] = -1; 
           meldCount++;
          }
         }
        }
        else
        {
         suitCounts[idx] = 0;
         suitCounts[idx + 1]--;
         suitCounts[idx + 2]--;
         if (saveMeld)
         {
          meldTiles[meldCount][0] = (byte)(idx + suitBase);
          meldTiles[meldCount][1] = (byte)(idx + suitBase);
          meldTiles[meldCount][2] = (byte)(idx + suitBase);
          meldTiles[meldCount][3] = -1; 
          meldCount++;
          meldTiles[meldCount][0] = (byte)(idx + suitBase);
          meldTiles[meldCount][1] = (byte)(idx + 1 + suitBase);
          meldTiles[meldCount][2] = (byte)(idx + 2 + suitBase);
          meldTiles[meldCount][3] = -1; 
          meldCount++;
         }
        }
       }
       else
       {
        partial = true;
       }
      }
      else
      {
       partial = true;
      }
     }
    }
   }
  }

  return !partial;
 }

 private void startTimer(int timerIndex)
 {
  if(roundIndex > 0)
  {
   timerRunning[timerIndex] = true;
   timers[timerIndex] = new Timer();
   timers[timerIndex].schedule(new TimerTaskWithValue(this, timerIndex), 1000L, 1000L);
  }
 }

 // Handles a tap on the result screen or on the player's hand.
 private void onTouch(int viewX, int viewY)
 {
  if(handFinished)
  {
   if(scorePending)
   {
    scoreHand(kongReplacementWin);
   }
   // This block builds the result screen and moves the points. It sets pointsPaid at the end so
   // later taps don't pay out again.
   if(resultReady && !pointsPaid)
   {
    game.hideAdIfVisible();
    resultReady = true;
    int linesDrawn = 0;
    Resources res = getContext().getResources();
    Canvas canvas = new Canvas(bufferBitmap);
    frameLeft = (MahjongParadise.screenWidth - scoreBoardBitmap.getWidth())/2;
    frameTop = (MahjongParadise.screenHeight - scoreBoardBitmap.getHeight())/2;
    infoLeft = 72;
    infoTop = 100;
    scoreValueOffset = 178;
    scoreLineGap = 24;
    totalX = 72;
    totalY = 294;
    totalValueOffset = 178;
    totalLineGap = 24;
    seat0PaymentX = 56;
    seat0PaymentY = 372;
    seat1PaymentX = 202;
    seat1PaymentY = 372;
    seat0PointsX = 48;
    seat0PointsY = 396;
    seat1PointsX = 194;
    seat1PointsY = 396;
    // the layout is designed for 320x480 and scaled to the screen
    double scaleFactor = Math.min(MahjongParadise.screenWidth / 320.0, MahjongParadise.screenHeight / 480.0);
    infoLeft = (int)(infoLeft*scaleFactor) + frameLeft;
    infoTop = (int)(infoTop*scaleFactor) + frameTop;
    scoreValueOffset = (int)(scoreValueOffset*scaleFactor);
    scoreLineGap = (int)(scoreLineGap*scaleFactor);
    totalX = (int)(totalX*scaleFactor) + frameLeft;
    totalY = (int)(totalY*scaleFactor) + frameTop;
    totalValueOffset = (int)(totalValueOffset*scaleFactor);
    totalLineGap = (int)(totalLineGap*scaleFactor);
    seat0PaymentX = (int)(seat0PaymentX*scaleFactor) + frameLeft;
    seat0PaymentY = (int)(seat0PaymentY*scaleFactor) + frameTop;
    seat1PaymentX = (int)(seat1PaymentX*scaleFactor) + frameLeft;
    seat1PaymentY = (int)(seat1PaymentY*scaleFactor) + frameTop;
    seat0PointsX = (int)(seat0PointsX*scaleFactor) + frameLeft;
    seat0PointsY = (int)(seat0PointsY*scaleFactor) + frameTop;
    seat1PointsX = (int)(seat1PointsX*scaleFactor) + frameLeft;
    seat1PointsY = (int)(seat1PointsY*scaleFactor) + frameTop;
    int pointsTextSize = (int)(scaleFactor*24.0);
    canvas.drawBitmap(scoreBoardBitmap, frameLeft, frameTop, paint);
    canvas.drawBitmap(buttonBitmap, buttonRect.left, buttonRect.top, paint);
    paint.setTextSize((int)(18.0*scaleFactor));
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setARGB(255, 255,255,255);
    int ascent = (int)paint.getFontMetrics().ascent;
    int textX = infoLeft;
    int textY = infoTop - ascent;
    CharSequence message;
    int tai;
    int entryCount;
    int fanIndex;
    // Word 0 is read from bit 15 down to bit 1, giving fanIndex 0 to 14. Both paths leave fanIndex
    // at 15 for the next word.
    if(this.fanFlags[0] > 0)
    {
     int flagWord = fanFlags[0];
     linesDrawn = 0;
     int bitMask = 32768;
     tai = 0;
     entryCount = 0;
     for(fanIndex = 0; fanIndex <= 14;fanIndex++)
     {
      if((flagWord & bitMask) > 0)
      {
       // Only five lines come from word 0, but entryCount still counts every set bit.
       if(linesDrawn < 5)
       {
        paint.setTextAlign(Paint.Align.LEFT);
        // score names are consecutive string resources
        message = res.getString(com.calvilor_3.R.string.score_code_0+fanIndex)+" : ";
        canvas.drawText(message, 0,message.length(), textX, textY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // fanIndex indexes scoreTable in step with the string resource.
        message = (scoreTable[fanIndex])+res.getString(com.calvilor_3.R.string.textTai);
        canvas.drawText(message, 0,message.length(), scoreValueOffset+textX, textY, paint);
        textY += scoreLineGap;
        tai = tai + scoreTable[fanIndex];
        linesDrawn++;
       }
       entryCount++;
      }
      bitMask = bitMask >> 1;
     }
    }
    else
    {
     entryCount = 0;
     tai = 0;
     fanIndex = 15;
    }
    int runningSum = 0;
    // Words 1 to 4 each take 16 fanIndex values, and word 5 reads only its top 6 bits. Bit 15 of
    // word 1 maps to fanIndex 15, and bit 15 of word 2 to 31.
    for(int i = 1; i < 6; i++)
    {
     if (i == 2 && 8 == (this.fanFlags[5] & 8))
     {
      if(linesDrawn < 8)
      {
       paint.setTextAlign(Paint.Align.LEFT);
       message = res.getString(com.calvilor_3.R.string.score_code_87)+" : ";
       canvas.drawText(message, 0,message.length(), textX, textY, paint);
       paint.setTextAlign(Paint.Align.RIGHT);
       message = (scoreTable[91])+res.getString(com.calvilor_3.R.string.textTai);
       canvas.drawText(message, 0,message.length(), scoreValueOffset+textX, textY, paint);
       textY += scoreLineGap;
       tai = tai + scoreTable[91];
       linesDrawn++;
      }
      entryCount++;
     }
     if(this.fanFlags[i] > 0)
     {
      int flagWord = this.fanFlags[i];
      int endIndex = i == 5 ? 6 : 16;
      int bitMask = 32768;
      for(int j = 0; j < endIndex; j++)
      {
       if((flagWord & bitMask) != 0)
       {
        int fan;
        if(i == 5)
        {
         int extraFan = 0;
         // Bit 11 of word 5 adds endedDealerStreak - 1 when payingSeat equals dealerSeat, e.g. endedDealerStreak 3
         // adds 2. Bit 10 adds dealerRepeats - 2 once dealerRepeats exceeds 2.
         if(bitMask == 2048)
         {
          if(this.payingSeat == this.dealerSeat && endedDealerStreak > 1)
          {
           extraFan = endedDealerStreak - 1; 
          }
         }
         else if(bitMask == 1024 && this.dealerRepeats > 2)
         {
          extraFan = dealerRepeats - 2;
         }
         fan = extraFan + scoreTable[fanIndex];
        }
        else
         fan = scoreTable[fanIndex];
        entryCount++;
        int nextSum;
        int shownFan;
        // beyond columnCount entries the values are added up on one line
        if(entryCount>columnCount)
        {
         shownFan = nextSum = runningSum + fan;
        }else
        {
         nextSum = runningSum;
         shownFan = fan;
        }
        // At most eight lines fit here. Hidden entries still advance entryCount and fanIndex but add
        // nothing to tai.
        if(linesDrawn < 8)
        {
         paint.setTextAlign(Paint.Align.LEFT);
         if(entryCount > columnCount)
         {
          message = res.getString(com.calvilor_3.R.string.score_code_86)+" : ";
         }else
          message = (res.getString(com.calvilor_3.R.string.score_code_0+fanIndex)+" : ");
         canvas.drawText(message, 0,message.length(), textX, textY, paint);
         paint.setTextAlign(Paint.Align.RIGHT);
         message = (shownFan)+res.getString(com.calvilor_3.R.string.textTai);
         canvas.drawText(message, 0,message.length(), scoreValueOffset+textX, textY, paint);
         textY += scoreLineGap;
         tai += shownFan;
         linesDrawn++;
        }
        if(entryCount == columnCount)
        {
         runningSum = shownFan;
        }
        else
        {
         runningSum = nextSum;
        }
       }
       bitMask = bitMask >> 1;
       fanIndex++;
      }
     }
     else  fanIndex = fanIndex + 16;//no hit
    }
    if(this.handFans > tai)
    {
     paint.setTextAlign(Paint.Align.LEFT);
     message = "...";
     canvas.drawText(message, 0,message.length(), infoLeft, infoTop+scoreLineGap*5-ascent, paint);
    }
    paint.setARGB(255, 0,255,255);
    // For example, basePayment 30, handFans 5 and pointsPerFan 20 move 130 points.
    int pointsWon = this.basePayment + this.handFans*this.pointsPerFan;
    textX = totalX;
    textY = totalY - ascent;
    paint.setTextAlign(Paint.Align.LEFT);
    message = res.getString(com.calvilor_3.R.string.score_sum);
    canvas.drawText(message, 0,message.length(), textX, textY, paint);
    paint.setTextAlign(Paint.Align.RIGHT);
    message =  this.handFans+res.getString(com.calvilor_3.R.string.textTai);
    canvas.drawText(message, 0,message.length(), scoreValueOffset+textX, textY, paint);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize(pointsTextSize);
    int pointsAscent = (int)paint.getFontMetrics().ascent;
    // Seat payingSeat pays currentSeat. If both are the same seat, the sum doesn't change but the
    // line still shows +.
    pointsLeft[currentSeat]+=pointsWon;
    pointsLeft[payingSeat]-=pointsWon;
    for(int i = 0; i < 2;i++)
    {
     if(currentSeat == i)
     {
      paint.setARGB(255, 0,0,255);
      message = "+"+pointsWon;
     }
     else if(payingSeat == i)
     {
      paint.setARGB(255, 255,0,0);
      message = "-"+pointsWon;
     }
     else
     {
      paint.setARGB(255, 255,255,255);
      message = "0";
     }
     if(i == 0)
     {
      textX = seat0PaymentX;
      textY = seat0PaymentY;
     }
     else if (i == 1)
     {
      textX = seat1PaymentX;
      textY = seat1PaymentY;
     }
     textY = textY -pointsAscent;
     canvas.drawText(message, 0,message.length(), textX, textY, paint);
     if(i == 0)
     {
      textX = seat0PointsX;
      textY = seat0PointsY;
     }
     else if (i == 1)
     {
      textX = seat1PointsX;
      textY = seat1PointsY;
     }
     paint.setARGB(255, 255,255,0);
     message = "("+pointsLeft[i]+")";
     textY = textY -pointsAscent;
     canvas.drawText(message, 0,message.length(), textX, textY, paint);
    }
    if(this.payingSeat == 1 )
    {
     dealerCounter--;
     showWonMessage = false;
     showLostMessage = true;
    }
    else
    {
     dealerCounter++; 
     showWonMessage = true;
    }
    if(dealerCounter < 0)
    {
     if(this.roundIndex == 0)
     {
      showLostMessage = false;
      dealerCounter = 0;
     }
     else
     {
      pointsLeft[0] = 2000;
      this.roundIndex--;
      dealerCounter = 3;
     }   
    }
    else if(dealerCounter >= 4) 
    {
     pointsLeft[0] = 2000;
     dealerCounter = 0;
     dealerStreak = 0;
     roundIndex++;
    }
    dealerStreak = dealerCounter;
    if(pointsLeft[0] <= 0)
    {
     pointsLeft[0] = 2000;
     if(dealerCounter != 0)
     {
      dealerCounter = 0;
      dealerStreak = 0;
      roundIndex++;
     }
    }
    for(int seat = 0; seat < 2;seat++)
    {
     game.savePrefInt(MahjongParadise.KEY_SCORE_1+seat,pointsLeft[seat]);
    }
    game.savePrefInt(MahjongParadise.KEY_GIRL,this.roundIndex);
    game.savePrefInt(MahjongParadise.KEY_DRESS,this.dealerStreak);
    drawFrame();
    this.pointsPaid = true;
    buttonVisible = true;
    return;
   }
   // The checks run in order: seat 1 out of points, showWonMessage, showLostMessage, seat 1 under 1000, then the
   // support dialog (supportPromptCounter). Only the last path advances at once. The others set okButtonActive, so the
   // next tap is handled by okButtonRect.
   if (buttonVisible && buttonRect.contains(viewX, viewY))
   {
    if(pointsLeft[1] <= 0)
    {
     outOfPoints = true;
     drawOverlay(gameOverBitmap);
     drawFrame();
     buttonVisible = false; 
     okButtonActive = true;
    }else if(showWonMessage)
    {
     drawOverlay(wonBitmap);
     drawFrame();
     buttonVisible = false; 
     okButtonActive = true;
    }else if(showLostMessage)
    {
     drawOverlay(lostBitmap);
     drawFrame();
     buttonVisible = false; 
     okButtonActive = true;
    }else if (pointsLeft[1] < 1000)
    {
     game.rewardOffered = true;
     game.updateAd();
     drawScoreDialog();
     drawFrame();
     buttonVisible = false; 
     okButtonActive = true;
    }
    else if(supportPromptCounter >= 2 && !game.adHidden)
    {
     supportPromptCounter = 1;
     game.updateAd();
     drawHuDialog();
     drawFrame();
     buttonVisible = false; 
     okButtonActive = true;
    }else
    {
     advanceRound();
     buttonVisible = false;
    }
   }
   else if (okButtonActive && okButtonRect.contains(viewX, viewY))
   {
    if (gameOver)
    {
     gameOver = false;
     game.savePrefInt(MahjongParadise.KEY_GIRL,0);
     game.savePrefInt(MahjongParadise.KEY_DRESS,0);
     for(int seat = 0; seat < 2;seat++)
     {
      game.savePrefInt(MahjongParadise.KEY_SCORE_1+seat,2000);
     }
     game.showWelcomeScreen(true);
     return;
    }
    if(outOfPoints)
    {
     game.savePrefInt(MahjongParadise.KEY_GIRL,0);
     game.savePrefInt(MahjongParadise.KEY_DRESS,0);
     for(int seat = 0; seat < 2;seat++)
     {
      game.savePrefInt(MahjongParadise.KEY_SCORE_1+seat,2000);
     }
     // The game is over, so leaving costs no penalty.
     game.gameRunning = false;
     game.finish();
     return;
    }
    // game.rewardOffered stops the reward from being given twice. supportPromptCounter drops to 1 so the dialog
    // below shows only once.
    if (pointsLeft[1] < 1000 && !game.rewardOffered)
    {
     game.rewardOffered = true;
     game.updateAd();
     drawScoreDialog();
     drawFrame();
    }
    else if(supportPromptCounter  >= 2 && !game.adHidden)
    {
     supportPromptCounter = 1;
     game.updateAd();
     drawHuDialog();
     drawFrame();
    }
    else
    {
     game.rewardOffered = false;
     game.hideAdIfVisible();
     if(advanceRound())
     {
      showWonMessage = false;
      showLostMessage = false;
      okButtonActive = false;
     }
    }
   }
  }
  else if (humanTurn)
  {
   if (this.choosingMeld)
   {
    // Offers are hit-tested at TILE_WIDTH pixels per column from HAND_X, without claimOffset, e.g.
    // x 200 gives column 3.
    if(viewY >= HAND_TOP && viewY <= HAND_TOP+TILE_HEIGHT)
    {
     int offsetX = viewX - HAND_X;
     if (offsetX >= 0)
     {
      int column = offsetX / TILE_WIDTH;
      byte targetTile = -1;
      if(!this.handKongOffered)
      {
       for(int slot = 0;slot < 3; slot++)
       {
        // chowChoiceColumns holds up to three offered columns. Setting slot to 3 ends the search at the
        // first match.
        if(chowChoiceColumns[slot] == column)
        {
         int tileIndex = chowChoiceColumns[slot]+concealedStart;
         targetTile = handTiles[1][tileIndex];
         if(targetTile > lastTile)
         {
          this.applyChow(targetTile-2,1);
         }
         else
          applyChow(targetTile,1);
         slot = 3;
        }
       }
       if(targetTile >= 0)
       {
        sortHand(1);
        drawSeatTiles(1);
        this.showKongButton = false;
        this.showHuButton = false;
        this.showPongButton = false;
        this.showChowButton = false;
        this.showDrawButton = false;
        checkClaims();
        this.discardPending = false;
        drawFrame();
        choosingMeld = false;
        awaitingDiscard = true;
        announceSeat(0, 1);
        raisedColumn = -1;
        countHand(1);
       }
       return;
      }
      int slot = 0;
      while(slot < 4)
      {
       if(kongChoiceColumns[slot] == column)
       {
        int tileIndex = kongChoiceColumns[slot]+concealedStart;
        byte kongTile = handTiles[1][tileIndex];
        kongChoiceColumns[3] = kongChoiceColumns[2] = kongChoiceColumns[1] = kongChoiceColumns[0] = -1;
        this.handKongOffered = false;
        choosingMeld = false;
        rebuildHand(1,(byte) 3,true,kongTile);
        sortHand(1);
        drawSeatTiles(1);
        drawnKongOffered = false;
        this.showKongButton = false;
        this.showHuButton = false;
        this.showPongButton = false;
        this.showChowButton = false;
        checkClaims();
        this.discardPending = false;
        drawFrame();
        unsafeSleep(300);
        announceSeat(4, 1);
        this.drawnKongType = takePlayerTile();
        this.dealComplete = false;
        if(canWin(currentSeat))
        {
         this.checkWinningHand(currentSeat, true, true);
         handFinished = true;
         this.winType = 1;
         setGameState(0);
         drawWinningHand(1);
         this.payingSeat = 0;
         drawFrame();
         announceSeat(6, currentSeat);
         unsafeSleep(500);
         scoreHand(true);
         return;
        }
        if(this.drawnKongType > 0)
        {
         this.showKongButton = true;
         drawnKongOffered = true;
         drawSeatTiles(1);
         checkClaims();
         drawFrame();
         slot = 4;
        }
        else if(canDeclareKong(1))
        {
         this.showKongButton = true;
         this.handKongOffered = true;
         drawSeatTiles(1);
         checkClaims();
         drawFrame();
         slot = 4;
        }
        else
        {
         drawSeatTiles(1);
         this.showDrawButton = false;
         checkClaims();
         drawFrame();
         unsafeSleep(200);
         choosingMeld = false;
         awaitingDiscard = true;
         announceSeat(0, 1);
         raisedColumn = -1;
         countHand(1);
         slot = 4;
        }
       }
       slot++;
      }
     }
    }
   }
   else if(awaitingDiscard && viewY >= HAND_TOP && viewY <= HAND_TOP+TILE_HEIGHT)
   {
    // map the touch x to a tile of the player's hand
    int offsetX = viewX - (HAND_X+claimOffset);
    int column = columnAt(offsetX);
    if (offsetX >= 0 && column >= 0)
    {
     // a second tap on the selected tile discards it
     if (column == raisedColumn)
     {
      int hand = 0;
      for(int warid = 0; warid < 24; warid++)
      {
       if(tileStates[1][warid] == 0)
       {
        hand = warid;
        warid = 24;
       }
      }
      this.discardLocked = false;
      lastTile = handTiles[1][column + hand];
      tileCounts[lastTile]++;
      discardTotal++;
      handTiles[1][column + hand] = -1;
      tileStates[1][hand + column] = 4;
      handSize--;
      sortHand(1);
      this.soundPlayer.playSound(2);
      stopTimer(0);
      awaitingDiscard = false;
      raisedColumn = -1;
      drawSeatTiles(1);
      this.discardPending = true;
      drawFrame();
      showPassButton = false;
      this.showDrawButton=false;
      this.showKongButton = false;
      this.showHuButton = false;
      this.showPongButton = false;
      this.showChowButton = false;
      checkClaims();
      this.lastDiscardSeat = 1;
      this.currentSeat = 0;
      this.humanTurn = false;
      this.canDiscard = false;
      unsafeSleep(200);
      return;
     }
     if (this.handSize > column && column >= 0)
     {
      raisedColumn = column;
      drawSeatTiles(1);
      drawFrame();
     }
    }
   }
  }
 }

    private void drawNumber(Canvas canvas, int n, int x, int y)
    {
        int d = n;
        if (n < 0)
            d = 0;

        String s = String.valueOf(d);
        int len = s.length();
        x -= digitWidth * len / 2;
        y -= digitHeight / 2;

        for (int i = 0; i < len; i++) {
            int k = s.charAt(i) - 48;
            canvas.drawBitmap(digitBitmaps[k], x + i * digitWidth, y, paint);
        }
    }

    /**
     * Cancels a timer only if it is flagged as running, but always clears the flag. timerIndex must
     * be 0..4.
     */
    final void stopTimer(int timerIndex)
    {
        if (timerRunning[timerIndex]) {
            timers[timerIndex].cancel();
        }
        timerRunning[timerIndex] = false;
    }

    private void drawOverlay(int x, int y)
    {
        Canvas canvas = new Canvas(bufferBitmap);
        canvas.drawARGB(128, 0, 0, 0);
        canvas.drawBitmap(endBitmap, x, y, paint);
        canvas.drawBitmap(buttonBitmap, buttonRect.left, buttonRect.top, paint);
    }

    // Builds and shuffles the wall, then deals 13 tiles to each of the two hands.
    static void dealNewRound(MahjongView view)
    {
        // Nothing happens unless handFinished is set. It is cleared at once, so a second call cannot
        // re-deal the same round.
        if (view.handFinished) {
            view.raisedColumn = -1;
            view.actionCount = 0;
            view.winDeclared = false;
            view.canDiscard = false;
            view.handFinished = false;
            view.currentSeat = view.dealerSeat;
            byte[] tileKinds = new byte[34];
            view.resetBoard();
            view.dealing = true;
            view.discardEnabled = false;
            view.mode = 0;
            for (int i = 0; i < 34; i++) {
                tileKinds[i] = (byte) i;
            }

            // The wall holds four copies of each of the 34 tile kinds
            int wallIndex = 0;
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
            view.showDrawButton = false;
            view.handKongOffered = false;
            view.drawnKongOffered = false;
            view.choosingMeld = false;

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
            // With a non-negative diceTotal, swaps falls in 34..101. Both swapped positions always
            // lie in 0..135.
            int swaps = (random.nextInt(1000) + view.diceTotal) % 68 + 34;
            for (int j = 0; j < swaps; j++) {
                int from = (random.nextInt(1000) + seed) % 136;
                int to = (random.nextInt(1000) + seed) % 136;
                if (from != to) {
                    byte b = view.wall[from];
                    view.wall[from] = view.wall[to];
                    view.wall[to] = b;
                }
            }

            view.wallBackIndex = 135;
            for (int j = 0; j < 36; j++) {
                view.tileCounts[j] = 0;
            }
            view.discardTotal = 0;
            // diceTotal becomes 1..4. For example, 8 gives 0, which is stored as 4, and 6 gives 2.
            view.diceTotal %= 4;
            if (view.diceTotal == 0) {
                view.diceTotal = 4;
            }
            view.wallStartSeat = view.dealerSeat + view.diceTotal - 1;
            if (view.wallStartSeat >= 4) {
                view.wallStartSeat -= 4;
            }
            view.firstTurn = true;
            view.rivalReady = false;
            view.ownReady = false;
            view.rivalKongDeclared = false;
            view.ownKongDeclared = false;
            view.drawnKongOffered = false;
            view.drawIndex = 0;
            for (int seat = 0; seat < 2; seat++) {
                for (int slot = 0; slot <= 23; slot++) {
                    view.tileStates[seat][slot] = 4;
                    view.handTiles[seat][slot] = -1;
                }
            }

            // Deal in blocks of four tiles, alternating seats, starting from the dealer
            int dealt = 0;
            while (dealt < 13) {
                int seat = view.dealerSeat;
                for (int turn = 0; turn < 2; turn++) {
                    int slot = dealt;
                    // Blocks start at slots 0, 4, 8 and 12, so the last block deals one tile per
                    // seat. The dealer's tiles come off the wall first, and drawIndex ends at
                    // 26.
                    for (int n = 0; n < 4 && slot < 13; n++, slot++) {
                        view.handTiles[seat][slot] = view.wall[view.drawIndex];
                        view.tileStates[seat][slot] = 0;
                        view.drawIndex++;
                    }
                    if (++seat == 2) {
                        seat = 0;
                    }
                }
                dealt += 4;
                view.soundPlayer.playSound(2);
                view.refreshSeats();
                view.drawFrame();
                unsafeSleep(300);
            }
            view.sortHand(0);
            view.sortHand(1);
            view.cursorX = 100;
            view.cursorY = 50;
            view.hintShown = false;
            view.humanTurn = false;
            view.awaitingDiscard = false;
            view.animFrame = 0;
            view.refreshSeats();
            // When seat 1 deals, its turn opens as in the turn loop: checkClaims draws its
            // fourteenth tile, or shows the panel when a claim is on offer.
            if (view.currentSeat == 1) {
                view.humanTurn = true;
                view.canDiscard = false;
                view.showDrawButton = true;
                view.checkClaims();
            }
            view.setGameState(2);
            view.drawFrame();
        }
    }

    // Clears what the last hand left: its last tile, claim, pending redraw and meld offset.
    final void resetBoard() {
        claimOffset = 0;
        lastTile = -1;
        lastDiscardSeat = -1;
        claimingSeat = -1;
        claimed = false;
        discardPending = false;
        selfDrawWinOffered = false;
    }

    private boolean canDeclareKong(int seat) {
        for (int i = 0; i < 36; i++) {
            heldCounts[i] = 0;
        }

        for (int i = 0; i < 24; i++) {
            if (tileStates[seat][i] == 0) {
                byte b = handTiles[seat][i];
                heldCounts[b]++;
            }
        }

        if (seat != 0) {
            int numKongs = 0;
            kongChoiceColumns[0] = kongChoiceColumns[1] = kongChoiceColumns[2] = kongChoiceColumns[3] = -1;
            for (int i = 0; i < 36; i++) {
                if (heldCounts[i] == 4) {
                    kongChoiceColumns[numKongs] = i;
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
            while (i < 36 && !foundKong) {
                if (heldCounts[i] == 4)
                {
                    if (i > 6)
                    {
                        if (i == 7 || i == 16 || i == 25) {
                            if (heldCounts[i + 1] < 2 || heldCounts[i + 2] < 2) {
                                foundKong = true;
                            } else if (heldCounts[i + 1] != heldCounts[i + 2] || heldCounts[i + 1] == 3) {
                                foundKong = true;
                            }
                        } else if (i == 15 || i == 24 || i == 33) {
                            if (heldCounts[i - 1] < 2 || heldCounts[i - 2] < 2) {
                                foundKong = true;
                            } else if (heldCounts[i - 1] != heldCounts[i - 2] || heldCounts[i - 1] == 3) {
                                foundKong = true;
                            }
                        } else if (i == 8 || i == 17 || i == 26) {
                            if (heldCounts[i + 1] < 2 || heldCounts[i + 2] < 2 && heldCounts[i - 1] < 2) {
                                if (heldCounts[i - 1] != 1 || heldCounts[i + 1] == 0 || heldCounts[i + 1] > 2) {
                                    foundKong = true;
                                }
                            } else if (heldCounts[i + 1] != heldCounts[i + 2] || heldCounts[i + 1] != heldCounts[i - 1]) {
                                foundKong = true;
                            } else if (heldCounts[i + 1] == 3) {
                                foundKong = true;
                            }
                        } else if (i == 14 || i == 23 || i == 32) {
                            if (heldCounts[i - 1] < 2 || heldCounts[i - 2] < 2 && heldCounts[i + 1] < 2) {
                                if (heldCounts[i + 1] != 1 || heldCounts[i - 1] == 0 || heldCounts[i - 1] > 2) {
                                    foundKong = true;
                                }
                            } else if (heldCounts[i - 1] != heldCounts[i - 2] || heldCounts[i - 1] != heldCounts[i + 1]) {
                                foundKong = true;
                            } else if (heldCounts[i - 1] == 3) {
                                foundKong = true;
                            }
                        } else if (heldCounts[i + 1] == 1 && heldCounts[i - 1] == 1)
                        {
                            if (heldCounts[i + 2] == 1 || heldCounts[i - 2] == 1) {
                                foundKong = true;
                            }
                        } else if (heldCounts[i + 1] == 4) {
                            if (heldCounts[i - 1] < 3 && heldCounts[i + 2] < 3) {
                                foundKong = true;
                            }
                        } else if (heldCounts[i - 1] != 4 || heldCounts[i + 1] < 3 && heldCounts[i - 2] < 3) {
                            foundKong = true;
                        }
                        if (foundKong) {
                            kongTile = i;
                        }
                    }
                    else
                    {
                        // Honour tiles qualify whatever their neighbours
                        foundKong = true;
                        kongTile = i;
                    }
                }
                i++;
            }
            if (foundKong) {
                for (int j = 0; j < 24; j++) {
                    if (tileStates[seat][j] != 4 && handTiles[seat][j] == kongTile)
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

    private void applyPong(int seat)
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
                if (handTiles[seat][i] != lastTile || numPairs >= 2)
                {
                    newStates[k] = tileStates[seat][i];
                    newHand[k] = handTiles[seat][i];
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
                newHand[k] = handTiles[seat][i];
                k++;
            }
        }

        for (int i = 0; i < 24; i++)
        {
            tileStates[seat][i] = newStates[i];
            handTiles[seat][i] = newHand[i];
        }

        tileCounts[lastTile] += 2;
    }

    private boolean canChow(int seat)
    {
        if (lastTile < 7)
        {
            return false;
        }
        int type;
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
        boolean[] hasConflict1 = new boolean[1];
        boolean[] hasConflict2 = new boolean[1];
        boolean[] hasConflict3 = new boolean[1];

        int maxRun;
        int minRun;
        for (int i = 0; i < 9; i++) {
            int count = heldCounts[type + i];
            originalCounts[i] = count;
            tempCounts3[i] = count;
            tempCounts[i] = count;
            tempCounts2[i] = count;
        }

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
                    i = 9;
                }
            }
        } else {
            maxRun = pos;
        }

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
            applyChow(pos + type, seat);
        }

        return result;
    }

    private int countHand(int seat) {
        return checkKong(seat, false);
    }

    static void clearSelection(MahjongView view)
    {
        view.selectedIndex = -1;
    }

    private boolean canWin(int seat)
    {
        return checkWinningHand(seat, true, false);
    }

    private void discardTile(final int seat) {
        final int[] scores = new int[36];
        this.countHand(seat);
        int candidate = -1;
        boolean chosen = false;
        int forced = -1;

        // --- AI 逻辑开始 ---
        // AI 评估所有牌的得分（得分越低越该打）
        if (this.autoPlay[seat]) {
            chosen = false;
            forced = -1;
            for (int tile = 0; tile < 36 && !chosen; ++tile) {
                if (this.heldCounts[tile] > 1) {
                    forced = tile;
                    chosen = true;
                } else if (this.heldCounts[tile] == 1 && tile > 6 && tile != 7 && tile != 15 && tile != 16 && tile != 24 && tile != 25 && tile != 33) {
                    forced = tile;
                    chosen = true;
                }
            }
        }

        int firstPair = -1;
        int pairCount = 0;

        // 统计对子情况
        for (int tile = 0; tile < 36 && !chosen; ++tile) {
            if (this.heldCounts[tile] != 2) {
                continue;
            }
            if (tile < 7) {
                if (this.tileCounts[tile] > 0) {
                    if (firstPair == -1) {
                        firstPair = tile;
                    }
                    ++pairCount;
                    continue;
                } else if (this.handSize > 4) {
                    continue;
                }
            } else if (tile == 7 || tile == 16 || tile == 25) {
                if (this.heldCounts[tile + 1] == 0) {
                    if (firstPair == -1) {
                        firstPair = tile;
                    }
                    ++pairCount;
                }
                continue;
            }
            else if (tile == 15 || tile == 24 || tile == 33) {
                if (this.heldCounts[tile - 1] == 0) {
                    if (firstPair == -1) {
                        firstPair = tile;
                    }
                    ++pairCount;
                }
                continue;
            }
            else if (this.heldCounts[tile - 1] != 0 || this.heldCounts[tile + 1] != 0) {
                continue;
            }
            else if (firstPair == -1) {
                firstPair = tile;
            }
            ++pairCount;
        }

        // --- 核心：遍历计算打牌分数 (实现牌效) ---
        for (int tile = 0; tile < 36 && !chosen; ++tile) {
            // A score that the pair on tile - 1 has already lowered is kept.
            scores[tile] = scores[tile] == 0 ? 10 : scores[tile];
            if (tile < 7) {
                if (this.heldCounts[tile] == 1) {
                    // Once discardTotal passes 20, any single below 7 is given up at once, lowest
                    // index first. discardTotal also grows by one at the end of every call here.
                    if (this.discardTotal > 20) {
                        forced = tile;
                        chosen = true;
                    } else if (this.tileCounts[tile] > 0) {
                        forced = tile;
                        chosen = true;
                    }
                    if (!chosen) {
                        // With discardTotal at most 20 and no copy out, a single on 4–6 or on
                        // prevailingWind scores 3 and stays for now. A single on 0–3 is given up
                        // straight away; for example a single 2 with nothing out is forced unless
                        // it equals prevailingWind.
                        if (tile == this.prevailingWind || tile >= 4) {
                            scores[tile] = 3;
                        } else {
                            forced = tile;
                            chosen = true;
                        }
                    }
                }
                else if (this.heldCounts[tile] == 2) {
                    if (this.tileCounts[tile] == 2 && pairCount > 1) {
                        scores[tile] = 5;
                    }
                } else if (this.heldCounts[tile] == 3 && this.handSize == 5) {
                    scores[tile] = 5;
                }
            }
            else if (this.heldCounts[tile] == 1) {
                // --- 处理幺九牌的单张逻辑 ---
                if (tile == 7 || tile == 16 || tile == 25) {
                    if (this.heldCounts[tile + 1] == 0 && (this.heldCounts[tile + 2] == 0 || this.heldCounts[tile + 2] >= 3)) {
                        forced = tile; chosen = true;
                    } else if (this.heldCounts[tile + 1] != 0 && this.heldCounts[tile + 2] != 0) {
                        if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] == 1 && this.heldCounts[tile + 3] == 1 && this.heldCounts[tile + 4] == 0) {
                            if (this.tileCounts[tile] == 3 && this.tileCounts[tile + 3] == 3) {
                                forced = tile; chosen = true;
                            } else if (pairCount == 0) {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile], this.tileCounts[tile + 3]);
                            } else {
                                scores[tile] = 5;
                            }
                        }
                        else if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] == 1 && this.heldCounts[tile + 3] == 1 && this.heldCounts[tile + 4] == 1 && this.heldCounts[tile + 5] == 0) {
                            if (this.tileCounts[tile + 5] >= 3 && this.tileCounts[tile + 2] >= 2) {
                                forced = ((this.tileCounts[tile + 4] > this.tileCounts[tile]) ? (tile + 4) : tile); chosen = true;
                            } else {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile + 2], this.tileCounts[tile + 5]);
                            }
                        }
                    } else {
                        scores[tile] = 2;
                    }
                }
                else if (tile == 15 || tile == 24 || tile == 33) {
                    if (this.heldCounts[tile - 1] == 0 && (this.heldCounts[tile - 2] == 0 || this.heldCounts[tile - 2] >= 3)) {
                        forced = tile; chosen = true;
                    } else if (this.heldCounts[tile - 1] != 0 && this.heldCounts[tile - 2] != 0) {
                        if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1 && this.heldCounts[tile - 3] == 1 && this.heldCounts[tile - 4] == 0) {
                            if (this.tileCounts[tile] == 3 && this.tileCounts[tile - 3] == 3) {
                                forced = tile; chosen = true;
                            } else if (pairCount == 0) {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile], this.tileCounts[tile - 3]);
                            } else {
                                scores[tile] = 5;
                            }
                        }
                        else if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1 && this.heldCounts[tile - 3] == 1 && this.heldCounts[tile - 4] == 1 && this.heldCounts[tile - 5] == 0) {
                            if (this.tileCounts[tile - 5] >= 3 && this.tileCounts[tile - 2] >= 2) {
                                forced = ((this.tileCounts[tile - 4] > this.tileCounts[tile]) ? (tile - 4) : tile); chosen = true;
                            } else {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile - 2], this.tileCounts[tile - 5]);
                            }
                        }
                    } else {
                        scores[tile] = 2;
                    }
                }
                // --- 处理二、八牌的单张逻辑 ---
                else if (tile == 8 || tile == 17 || tile == 26 || tile == 14 || tile == 23 || tile == 32) {
                    if (this.heldCounts[tile + 1] == 0 && this.heldCounts[tile - 1] == 0) {
                        if ((tile == 8 || tile == 17 || tile == 26) && (this.heldCounts[tile + 2] == 0 || this.heldCounts[tile + 2] >= 3)) {
                            scores[tile] = 1;
                        }
                        else if (tile == 14 || tile == 23 || tile == 32) {
                            if (this.heldCounts[tile - 2] == 0 || this.heldCounts[tile - 2] >= 3) {
                                scores[tile] = 1;
                            } else {
                                scores[tile] = 2;
                            }
                        } else {
                            scores[tile] = 2;
                        }
                    } else if (tile == 8 || tile == 17 || tile == 26) {
                        if (this.heldCounts[tile + 1] == 0) {
                            scores[tile] = 2;
                        } else if (this.heldCounts[tile - 1] == 0 && this.heldCounts[tile + 2] == 0) {
                            if (this.heldCounts[tile + 1] == 3) {
                                scores[tile] = 4;
                            }
                        } else if (this.heldCounts[tile - 1] == 0 && this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] == 1 && this.heldCounts[tile + 3] == 1 && this.heldCounts[tile + 4] == 0) {
                            if (this.tileCounts[tile] == 3 && this.tileCounts[tile + 3] == 3) {
                                forced = tile; chosen = true;
                            } else if (pairCount == 0) {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile], this.tileCounts[tile + 3]);
                            } else {
                                scores[tile] = 5;
                            }
                        }
                        else if (this.heldCounts[tile - 1] == 0 && this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] == 1 && this.heldCounts[tile + 3] == 1 && this.heldCounts[tile + 4] == 1 && this.heldCounts[tile + 5] == 0) {
                            if (this.tileCounts[tile - 1] >= 3 && this.tileCounts[tile + 5] >= 3 && this.tileCounts[tile + 2] >= 2) {
                                forced = ((this.tileCounts[tile + 4] > this.tileCounts[tile]) ? (tile + 4) : tile); chosen = true;
                            } else {
                                final int maxCount = Math.max(this.tileCounts[tile + 2], this.tileCounts[tile + 5]);
                                scores[tile] = 9 - Math.max(this.tileCounts[tile - 1], maxCount);
                            }
                        }
                    }
                    else if (tile == 14 || tile == 23 || tile == 32) {
                        if (this.heldCounts[tile - 1] == 0) {
                            scores[tile] = 2;
                        }
                        else if (this.heldCounts[tile + 1] == 0 && this.heldCounts[tile - 2] == 0) {
                            if (this.heldCounts[tile - 1] == 3) {
                                scores[tile] = 4;
                            }
                        }
                        else if (this.heldCounts[tile + 1] == 0 && this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1 && this.heldCounts[tile - 3] == 1 && this.heldCounts[tile - 4] == 0) {
                            if (this.tileCounts[tile] == 3 && this.tileCounts[tile - 3] == 3) {
                                forced = tile; chosen = true;
                            } else if (pairCount == 0) {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile], this.tileCounts[tile - 3]);
                            } else {
                                scores[tile] = 5;
                            }
                        }
                        else if (this.heldCounts[tile + 1] == 0 && this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1 && this.heldCounts[tile - 3] == 1 && this.heldCounts[tile - 4] == 1 && this.heldCounts[tile - 5] == 0) {
                            if (this.tileCounts[tile + 1] >= 3 && this.tileCounts[tile - 5] >= 3 && this.tileCounts[tile - 2] >= 2) {
                                forced = ((this.tileCounts[tile - 4] > this.tileCounts[tile]) ? (tile - 4) : tile); chosen = true;
                            } else {
                                final int maxCount = Math.max(this.tileCounts[tile - 2], this.tileCounts[tile - 5]);
                                scores[tile] = 9 - Math.max(this.tileCounts[tile + 1], maxCount);
                            }
                        }
                    }
                }
            }
            else if (this.heldCounts[tile] == 2) {
                // --- 处理对子 ---
                if (pairCount == 1 && firstPair == tile) {
                    scores[tile] = 10;
                } else if (this.tileCounts[tile] > 0) {
                    if (tile == 7 || tile == 16 || tile == 25) {
                        if (this.heldCounts[tile + 1] != 0 && (this.heldCounts[tile + 2] != 0 || this.tileCounts[tile + 2] < 3)) {
                            if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] > 0) {
                                scores[tile] = 2;
                            }
                        } else {
                            scores[tile] = 5;
                        }
                    }
                    else if (tile == 15 || tile == 24 || tile == 33) {
                        if (this.heldCounts[tile - 1] != 0 && (this.heldCounts[tile - 2] != 0 || this.tileCounts[tile - 2] < 3)) {
                            if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1) {
                                scores[tile] = 2;
                            }
                        } else {
                            scores[tile] = 5;
                        }
                    }
                    else if (tile == 8 || tile == 17 || tile == 26 || tile == 14 || tile == 23 || tile == 32) {
                        if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile - 1] == 1) {
                            scores[tile] = 2;
                        } else if (this.heldCounts[tile + 1] == 0 && this.heldCounts[tile - 1] == 0) {
                            scores[tile] = 5;
                        }
                        else if ((tile == 8 || tile == 17 || tile == 26) && this.heldCounts[tile + 1] == 0 && this.tileCounts[tile + 1] >= 3) {
                            scores[tile] = 6;
                        }
                        else if ((tile == 14 || tile == 23 || tile == 32) && this.heldCounts[tile - 1] == 0 && this.tileCounts[tile - 1] >= 3) {
                            scores[tile] = 6;
                        } else if (this.handSize <= 4 && pairCount > 0) {
                            if (tile == 14 || tile == 23 || tile == 32) {
                                if (this.heldCounts[tile - 1] == 1) {
                                    scores[tile] = 2;
                                }
                            }
                            else if ((tile == 8 || tile == 17 || tile == 26) && this.heldCounts[tile + 1] == 1) {
                                scores[tile] = 2;
                            }
                        }
                    }
                    else if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1 && (this.heldCounts[tile + 1] == 0 || this.heldCounts[tile + 1] == 3)) {
                        scores[tile] = 5;
                    }
                    else if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] == 1 && (this.heldCounts[tile - 1] == 0 || this.heldCounts[tile - 1] == 3)) {
                        scores[tile] = 5;
                    }
                    else if (this.handSize <= 4 && pairCount > 0) {
                        if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile + 1] == 0) {
                            scores[tile] = 2;
                        } else if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile - 1] == 0) {
                            scores[tile] = 2;
                        }
                    }
                }
                else if (tile == 7 || tile == 16 || tile == 25) {
                    if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] == 1 && this.heldCounts[tile + 3] == 0) {
                        scores[tile] = 5;
                    }
                    else if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] == 1 && this.heldCounts[tile + 3] == 3) {
                        scores[tile] = 3;
                    }
                    else if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] > 1 && this.heldCounts[tile + 3] > 0) {
                        scores[tile] = 3;
                    }
                }
                else if (tile == 15 || tile == 24 || tile == 33) {
                    if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1 && this.heldCounts[tile - 3] == 0) {
                        scores[tile] = 5;
                    }
                    else if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1 && this.heldCounts[tile - 3] == 3) {
                        scores[tile] = 3;
                    }
                    else if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] > 1 && this.heldCounts[tile - 3] > 0) {
                        scores[tile] = 3;
                    }
                }
                else if ((tile == 8 || tile == 17 || tile == 26 || tile == 14 || tile == 23 || tile == 32) && this.heldCounts[tile + 1] == 1 && this.heldCounts[tile - 1] == 1) {
                    scores[tile] = 2;
                }
                else if (tile == 8 || tile == 17 || tile == 26) {
                    if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] == 1 && this.heldCounts[tile + 3] == 0) {
                        scores[tile] = 6;
                    }
                    else if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile + 2] == 1 && this.heldCounts[tile + 3] == 3) {
                        scores[tile] = 4;
                    }
                    else if (this.handSize <= 4 && pairCount > 0) {
                        if (this.heldCounts[tile + 1] == 1) {
                            scores[tile] = 2;
                        } else if (this.heldCounts[tile - 1] == 1) {
                            scores[tile - 1] = 2;
                        }
                    }
                }
                else if (tile == 14 || tile == 23 || tile == 32) {
                    if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1 && this.heldCounts[tile - 3] == 0) {
                        scores[tile] = 6;
                    }
                    else if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile - 2] == 1 && this.heldCounts[tile - 3] == 3) {
                        scores[tile] = 4;
                    }
                    else if (this.handSize <= 4 && pairCount > 0) {
                        if (this.heldCounts[tile - 1] == 1) {
                            scores[tile] = 2;
                        } else if (this.heldCounts[tile + 1] == 1) {
                            scores[tile + 1] = 2;
                        }
                    }
                }
                else {
                    if (this.handSize <= 4 && pairCount > 0) {
                        if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile + 1] == 0) {
                            scores[tile] = 2;
                        } else if (this.heldCounts[tile + 1] == 1 && this.heldCounts[tile - 1] == 0) {
                            scores[tile] = 2;
                        }
                    }
                }
            }
            else if (this.heldCounts[tile] == 3) {
                if (this.handSize == 5 || pairCount == 0) {
                    if (tile == 7 || tile == 16 || tile == 25) {
                        if (this.heldCounts[tile + 1] == 0) {
                            scores[tile] = 6;
                        }
                    }
                    else if (tile == 15 || tile == 24 || tile == 33) {
                        if (this.heldCounts[tile - 1] == 0) {
                            scores[tile] = 6;
                        }
                    }
                    else if (this.heldCounts[tile + 1] == 0 && this.heldCounts[tile - 1] == 0) {
                        scores[tile] = 6;
                    }
                }
                else if (tile == 8 || tile == 17 || tile == 26) {
                    if (this.heldCounts[tile - 1] == 1 && this.heldCounts[tile + 1] == 2 && this.heldCounts[tile + 2] == 1) {
                        forced = tile; chosen = true;
                    }
                }
                else if ((tile == 14 || tile == 23 || tile == 32) && this.heldCounts[tile + 1] == 1 && this.heldCounts[tile - 1] == 2 && this.heldCounts[tile - 2] == 1) {
                    forced = tile; chosen = true;
                }
            }
        }

        // slot 先用作花色循环计数，再用作最大计数，最后是要打出的牌在手牌中的位置
        int slot;
        int index = 0;

        // --- 顺子与复杂搭子拆解评估 ---
        if (!chosen) {
            index = 7;
            for (slot = 0; slot < 3; ++slot) {
                for (int offset = 2; offset <= 6; ++offset) {
                    if (this.heldCounts[index + offset] == 1) {
                        // 处理高价值连张拆解
                        if (offset <= 5 && this.heldCounts[index + offset - 1] == 0 && this.heldCounts[index + offset + 1] == 1 && this.heldCounts[index + offset + 2] == 1 && this.heldCounts[index + offset + 3] == 1 && (offset == 5 || this.heldCounts[index + offset + 4] == 0)) {
                            if (this.tileCounts[offset + index] == 3 && this.tileCounts[offset + index + 3] == 3) {
                                chosen = true; forced = offset + index;
                            } else if (pairCount == 0) {
                                scores[offset + index] = 9 - Math.max(this.tileCounts[offset + index], this.tileCounts[offset + index + 3]);
                            } else {
                                scores[offset + index] = 5;
                            }
                        }
                        else if (offset >= 3 && this.heldCounts[index + offset + 1] == 0 && this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset - 2] == 1 && this.heldCounts[index + offset - 3] == 1 && (offset == 3 || this.heldCounts[index + offset - 4] == 0)) {
                            if (this.tileCounts[offset + index] == 3 && this.tileCounts[offset + index - 3] == 3) {
                                chosen = true; forced = offset + index;
                            } else if (pairCount == 0) {
                                scores[offset + index] = 9 - Math.max(this.tileCounts[offset + index], this.tileCounts[offset + index - 3]);
                            } else {
                                scores[offset + index] = 5;
                            }
                        }
                        else if (this.heldCounts[index + offset - 1] == 0 && this.heldCounts[index + offset + 1] == 0) {
                            if (this.tileCounts[offset + index - 1] >= 3 && this.tileCounts[offset + index + 1] >= 3) {
                                chosen = true; forced = offset + index;
                            }
                            else if (this.heldCounts[index + offset - 2] == 1 || this.heldCounts[index + offset + 2] == 1) {
                                scores[index + offset] = 5;
                            }
                            // 处理延张/脏牌评分逻辑
                            else if (this.heldCounts[index + offset - 2] == 0 && this.heldCounts[index + offset + 2] == 0) {
                                scores[index + offset] = 2;
                            }
                            else {
                                scores[index + offset] = 3;
                            }
                        }
                        else if (this.heldCounts[index + offset - 1] == 0 && this.heldCounts[index + offset + 2] == 0) {
                            if (this.tileCounts[index + offset - 1] >= 3 && this.tileCounts[index + offset + 2] >= 3) {
                                chosen = true; forced = offset + index;
                            }
                            else if (this.tileCounts[index + offset - 1] >= 2 && this.tileCounts[index + offset + 2] >= 2) {
                                scores[index + offset] = 4;
                            }
                            else if (this.tileCounts[index + offset - 1] > 0 && this.tileCounts[index + offset + 2] > 0) {
                                scores[index + offset] = 6;
                            }
                            else {
                                scores[index + offset] = 7;
                            }
                        }
                        else if (this.heldCounts[index + offset + 1] == 0 && this.heldCounts[index + offset - 2] == 0) {
                            if (this.tileCounts[index + offset + 1] >= 3 && this.tileCounts[index + offset - 2] >= 3) {
                                chosen = true; forced = offset + index;
                            }
                            else if (this.tileCounts[index + offset + 1] >= 2 && this.tileCounts[index + offset - 2] >= 2) {
                                scores[index + offset] = 4;
                            }
                            else if (this.tileCounts[index + offset + 1] > 0 && this.tileCounts[index + offset - 2] > 0) {
                                scores[index + offset] = 6;
                            }
                            else {
                                scores[index + offset] = 7;
                            }
                        }
                    }
                    else if (this.heldCounts[index + offset] == 2) {
                        // --- 顺子搭子保护逻辑 ---
                        if (this.heldCounts[index + offset - 1] == 0 && this.heldCounts[index + offset + 1] == 0) {
                            if (this.tileCounts[index + offset] == 2) {
                                scores[index + offset] = 6;
                            } else if (this.tileCounts[index + offset] == 1) {
                                scores[index + offset] = 7;
                            }
                        }
                        else if (this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset + 1] == 1) {
                            if ((this.heldCounts[index + offset - 2] == 0 || this.heldCounts[index + offset - 2] == 3) && (this.heldCounts[index + offset + 2] == 0 || this.heldCounts[index + offset + 2] == 3)) {
                                scores[index + offset] = 3;
                            }
                            else if (this.heldCounts[index + offset - 2] == 0 || this.heldCounts[index + offset - 2] == 3) {
                                scores[index + offset] = 4;
                            }
                            else if (this.heldCounts[index + offset + 2] == 0 || this.heldCounts[index + offset + 2] == 3) {
                                scores[index + offset] = 4;
                            }
                        }
                        else if (this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset - 2] == 1 && this.heldCounts[index + offset + 1] == 0) {
                            scores[index + offset] = 6;
                        }
                        else if (this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset - 2] == 1 && this.heldCounts[index + offset + 1] == 3) {
                            scores[index + offset] = 4;
                        }
                        else if (this.heldCounts[index + offset + 1] == 1 && this.heldCounts[index + offset + 2] == 1 && this.heldCounts[index + offset - 1] == 0) {
                            scores[index + offset] = 6;
                        }
                        else if (this.heldCounts[index + offset + 1] == 1 && this.heldCounts[index + offset + 2] == 1 && this.heldCounts[index + offset - 1] == 3) {
                            scores[index + offset] = 4;
                        }
                        else if (this.heldCounts[index + offset - 1] > 0 && this.heldCounts[index + offset + 1] > 0 && this.heldCounts[index + offset - 2] == 0 && this.heldCounts[index + offset + 2] == 0) {
                            if (this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset + 1] >= 2) {
                                scores[index + offset] = 6;
                            }
                            else if (this.heldCounts[index + offset - 1] >= 2 && this.heldCounts[index + offset + 1] == 1) {
                                scores[index + offset] = 6;
                            }
                        }
                    }
                    else if (this.heldCounts[index + offset] == 3) {
                        // --- 刻子（暗刻/明刻）保护与拆砸评估 ---
                        if (this.heldCounts[index + offset - 1] == 2 && this.heldCounts[index + offset - 2] == 1 && this.heldCounts[index + offset + 1] == 1) {
                            forced = offset + index; chosen = true;
                        } else if (this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset + 1] == 2 && this.heldCounts[index + offset + 2] == 1) {
                            forced = offset + index; chosen = true;
                        } else if (pairCount == 0 && this.heldCounts[index + offset - 1] == 0 && this.heldCounts[index + offset - 2] == 0 && this.heldCounts[index + offset + 1] == 0 && this.heldCounts[index + offset + 2] == 0) {
                            scores[index + offset] = 6;
                        }
                        else if (pairCount == 0 && offset > 2
                                && this.heldCounts[index + offset - 3] == 0 && this.heldCounts[index + offset - 1] == 1
                                && this.heldCounts[index + offset - 2] == 1 && this.heldCounts[index + offset + 1] == 1 && this.heldCounts[index + offset + 2] == 0) {
                            if ((offset == 3 || this.heldCounts[index + offset - 4] == 0) && (offset == 6 || this.heldCounts[index + offset + 3] == 0)) {
                                final int maxCount = Math.max(this.tileCounts[index + offset + 1], this.tileCounts[index + offset - 2]);
                                chosen = true;
                                if (maxCount == this.tileCounts[index + offset + 1]) {
                                    forced = offset + index + 1;
                                } else {
                                    forced = offset + index - 2;
                                }
                            }
                            else {
                                if (offset == 3 || this.heldCounts[index + offset - 4] > 1) {
                                    scores[index + offset - 2] = 4;
                                } else if (this.heldCounts[index + offset - 4] == 1) {
                                    scores[index + offset - 2] = 5;
                                }
                                if (offset == 6 || this.heldCounts[index + offset + 3] == 0 || this.heldCounts[index + offset + 3] > 1) {
                                    scores[index + offset + 1] = 4;
                                } else if (this.heldCounts[index + offset + 3] == 1) {
                                    scores[index + offset + 1] = 5;
                                }
                            }
                        }
                        else if (pairCount == 0 && offset < 6
                                && this.heldCounts[index + offset + 3] == 0 && this.heldCounts[index + offset + 1] == 1
                                && this.heldCounts[index + offset + 2] == 1 && this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset - 2] == 0) {
                            if ((offset == 5 || this.heldCounts[index + offset + 4] == 0) && (offset == 2 || this.heldCounts[index + offset - 3] == 0)) {
                                final int maxCount = Math.max(this.tileCounts[index + offset - 1], this.tileCounts[index + offset + 2]);
                                chosen = true;
                                if (maxCount == this.tileCounts[index + offset - 1]) {
                                    forced = offset + index - 1;
                                } else {
                                    forced = offset + index + 2;
                                }
                            }
                            else {
                                if (offset == 5 || this.heldCounts[index + offset + 4] > 1) {
                                    scores[index + offset + 2] = 4;
                                } else if (this.heldCounts[index + offset + 4] == 1) {
                                    scores[index + offset + 2] = 5;
                                }
                                if (offset == 2 || this.heldCounts[index + offset - 3] == 0 || this.heldCounts[index + offset - 3] > 1) {
                                    scores[index + offset - 1] = 4;
                                } else if (this.heldCounts[index + offset - 3] == 1) {
                                    scores[index + offset - 1] = 5;
                                }
                            }
                        }
                        else if (offset == 2) {
                            if (this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset - 2] == 1 && this.heldCounts[index + offset + 1] == 1 && this.heldCounts[index + offset + 2] == 1 && this.heldCounts[index + offset + 3] == 0) {
                                forced = offset + index; chosen = true;
                            }
                        }
                        else if (offset == 6) {
                            if (this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset - 2] == 1 && this.heldCounts[index + offset - 3] == 0 && this.heldCounts[index + offset + 1] == 1 && this.heldCounts[index + offset + 2] == 1) {
                                forced = offset + index; chosen = true;
                            }
                        }
                        else if (this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset - 2] == 1 && this.heldCounts[index + offset - 3] == 0 && this.heldCounts[index + offset + 1] == 1 && this.heldCounts[index + offset + 2] == 1 && this.heldCounts[index + offset + 3] == 0) {
                            forced = offset + index; chosen = true;
                        }
                        else if (this.heldCounts[index + offset - 1] == 1 && this.heldCounts[index + offset - 2] == 1 && this.heldCounts[index + offset - 3] == 1 && this.heldCounts[index + offset + 1] == 1 && this.heldCounts[index + offset + 2] == 1 && this.heldCounts[index + offset + 3] == 1 && pairCount == 0) {
                            if (offset == 4 && this.heldCounts[index + offset - 4] == 0 && this.heldCounts[index + offset + 4] == 0) {
                                scores[index + offset] = 5;
                            }
                            else if (offset == 3 && this.heldCounts[index + offset + 4] == 0) {
                                scores[index + offset] = 5;
                            }
                            else if (offset == 5 && this.heldCounts[index + offset - 4] == 0) {
                                scores[index + offset] = 5;
                            }
                        }
                    }
                }
                index += 9;
            }

            // 寻找最合适的打出牌
            int minScore = 11;
            candidate = 0;
            for (int tile = 0; tile < 36 && !chosen; ++tile) {
                if (scores[tile] < minScore) {
                    minScore = scores[tile];
                    candidate = tile;
                }
            }

            // 所有牌得分都为 10 时，按刻子、对子和单张的计数选择
            if (minScore >= 10) {
                if (minScore == 10) {
                    int tripletCount = 0;
                    slot = -1;
                    int bestTriplet = -1;
                    int bestTripletCount = -1;
                    int pairTotal = 0;
                    int bestPair = -1;
                    for (int tile = 0; tile < 36 && !chosen; ++tile) {
                        if (this.heldCounts[tile] == 3) {
                            ++tripletCount;
                            if (bestTripletCount < this.tileCounts[tile]) {
                                bestTripletCount = this.tileCounts[tile];
                                bestTriplet = tile;
                            }
                        } else if (this.heldCounts[tile] == 2) {
                            ++pairTotal;
                            if (slot < this.tileCounts[tile]) {
                                slot = this.tileCounts[tile];
                                bestPair = tile;
                            }
                        }
                    }

                    if (pairTotal == 0 && tripletCount > 0) {
                        candidate = bestTriplet;
                    } else if (pairTotal > 1 && slot > 0) {
                        candidate = bestPair;
                    } else {
                        slot = 0;
                        candidate = -1;
                        for (int tile = 0; tile < 36 && !chosen; ++tile) {
                            if (this.heldCounts[tile] == 1 && slot < this.tileCounts[tile]) {
                                slot = this.tileCounts[tile];
                                candidate = tile;
                            }
                        }

                        if (slot <= 0) {
                            for (int tile = 0; tile < 36 && !chosen; ++tile) {
                                if (this.heldCounts[tile] == 1) {
                                    forced = tile;
                                    chosen = true;
                                }
                            }
                            if (!chosen && pairTotal > 1 && bestPair >= 0) {
                                candidate = bestPair;
                            } else {
                                for (int tile = 0; tile < 36 && !chosen; ++tile) {
                                    if (this.heldCounts[tile] > 0) {
                                        forced = tile;
                                        chosen = true;
                                    }
                                }
                                candidate = forced;
                            }
                        }
                    }
                } else {
                    candidate = forced;
                }
            }
        } else {
            candidate = forced;
            slot = 0;
        }

        // --- 执行具体的打出和动画逻辑 ---
        int concealedBefore = 0;
        for (int pos = 0; pos < 24; ++pos) {
            if (this.tileStates[seat][pos] == 0) {
                if (this.handTiles[seat][pos] == candidate) {
                    slot = pos;
                    break;
                }
                ++concealedBefore;
            }
        }
        // Drawn before the shift, so this frame still shows the tile at slot. The arrays change
        // only after unsafeSleep(200) returns.
        this.drawPlayerTiles(seat, false, false, true, slot, concealedBefore);
        this.drawFrame();
        unsafeSleep(200);
        for (; slot < 23; ++slot) {
            this.tileStates[seat][slot] = this.tileStates[seat][slot + 1];
            this.handTiles[seat][slot] = this.handTiles[seat][slot + 1];
        }
        this.tileStates[seat][23] = 4;
        this.handTiles[seat][23] = -1;
        ++this.tileCounts[candidate];
        ++this.discardTotal;
        this.lastTile = candidate;
        this.discardPending = true;
        this.soundPlayer.playSound(2);
    }

	/**
	 * find the hand slot under an x coordinate; the last slot sits a quarter tile apart
	 * @param xCoord x coordinate
	 * @return slot index, or -1 if there is none
	 */
	private int columnAt(int xCoord) {
		// The hand is drawn with a quarter-tile gap before the last slot. With TILE_WIDTH 26 and
		// handSize 14, lastSlotX is 26*13+6 = 344 and endX is 370.
		int lastSlotX = TILE_WIDTH * (handSize - 1) + TILE_WIDTH / 4;
		int endX = TILE_WIDTH + lastSlotX;
		int recIndex = -1;
		if (xCoord<0||xCoord>endX) {
			return recIndex;
		}
		recIndex = xCoord/TILE_WIDTH;
		if (!dealComplete&&xCoord>=lastSlotX&&xCoord<=endX){
			recIndex = handSize-1;
		}else if (dealComplete&&recIndex>=handSize) {
			recIndex = -1;
		}
		return recIndex;
	}

	final void sortHand(int seat) {
		byte newTiles[] = new byte[24];
		byte newStates[] = new byte[24];
		// keep the tiles in other states first, in their order,
		// then append the free tiles sorted by value
		int count = 0;
		for (int slot = 0; slot < 24; slot++) {
			newStates[slot] = 4;
			newTiles[slot] = -1;
			if (tileStates[seat][slot] == 0 || tileStates[seat][slot] == 4) {
				continue;
			}
			newStates[count] = tileStates[seat][slot];
			newTiles[count] = handTiles[seat][slot];
			count++;
		}

		byte lowestTile;
		do {
			int lowestSlot = 0;
			lowestTile = 100;
			for (int slot = 0; slot < 24; slot++) {
				if (tileStates[seat][slot] != 0) {
					continue;
				}
				byte tile = handTiles[seat][slot];
				if (tile < lowestTile) {
					lowestSlot = slot;
					lowestTile = tile;
				}
			}

			if (lowestTile < 100) {
				newStates[count] = tileStates[seat][lowestSlot];
				newTiles[count] = handTiles[seat][lowestSlot];
				tileStates[seat][lowestSlot] = 4;
				count++;
			}
		} while (lowestTile < 100);
		for (count = 0; count < 24; count++) {
			tileStates[seat][count] = newStates[count];
			handTiles[seat][count] = newTiles[count];
		}

		dealComplete = true;
	}

	final void drawSeatTiles(int seat) {
		drawPlayerTiles(seat, false, false, false, -1, -1);
	}

	private void drawWinningHand(int seat) {
		drawPlayerTiles(seat, true, false, false, -1, -1);
	}

	static void unsafeSleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		}
	}

	private boolean showRoundResult() {
		if (roundIndex<5) {
			game.loadGirlImages(roundIndex,dealerStreak);
			for (int i=0; i<3; i++) {
				girlBitmaps[i] = game.girlImages[i];
			}
			return true;
		} else {
			gameOver = true;
			int coins = game.loadIntPref(MahjongParadise.KEY_GOLD_COIN, 0);
			int reward = pointsLeft[1]/1000+1;
			game.savePrefInt(MahjongParadise.KEY_GOLD_COIN,coins + reward);

			Canvas canvas = new Canvas(bufferBitmap);
			canvas.drawBitmap(backBitmap, 0, 0, paint);
			canvas.drawARGB(128, 0, 0, 0);
			int x = (MahjongParadise.screenWidth - championBitmap.getWidth()) / 2;
			int y = (MahjongParadise.screenHeight - championBitmap.getHeight()) / 2;
			canvas.drawBitmap(championBitmap, x, y, paint);
			double scale = Math.min(MahjongParadise.screenWidth/320.0, MahjongParadise.screenHeight/480.0);
			drawNumber(canvas, reward, x + (int) (160.0*scale), y + (int) (scale*242.0));
			canvas.drawBitmap(okButtonBitmap, okButtonRect.left, okButtonRect.top, paint);
			drawFrame();
			okButtonActive = true;
			return false;
		}
	}

	final void drawRoundInfo() {
		bufferBitmap = backBitmap.copy(Bitmap.Config.RGB_565, true);
		// draw numbers to indicate round# and dealer streak#
		Canvas canvas = new Canvas(bufferBitmap);
		drawNumber(canvas, roundIndex + 1, roundX, roundY);
		drawNumber(canvas, dealerStreak + 1, roundX + digitWidth * 2, roundY);
		int xCoord = roundX + digitWidth - digitWidth / 2;
		int yCoord = roundY - digitHeight / 2;
		canvas.drawBitmap(dashBitmap, xCoord, yCoord, paint);
	}

	/**
	 * The dealer alternates between seats 0 and 1. After both have dealt, roundCount advances and
	 * prevailingWind toggles between 0 and 1. Each new hand starts a dice-roll thread.
	 */
	private boolean advanceRound() {
		if (handFinished) {
			if (!showRoundResult())
				return false;
			supportPromptCounter++;
			game.updateAd();
			humanTurn = false;
			dealerSeat++;
			if (dealerSeat >= 2) {
				roundCount++;
				prevailingWind++;
				if (prevailingWind >= 2) {
					prevailingWind = 0;
				}
				dealerSeat = 0;
			}
			currentSeat = dealerSeat;
			lastDiscardSeat = -1;
			startThread();
		}
		return true;
	}

	final void checkClaims() {
		// && binds tighter than ||. This runs for player 1 drawing outside a discard, or during a
		// discard when claimingSeat is 1.
		if (!canDiscard&& currentSeat==1||canDiscard&&claimingSeat==1) {
			// While showHuButton is set, a chow or draw option hides the pass button.
			if (showHuButton&&showChowButton&&showPassButton) {
				showPassButton = false;
			}
			if (showHuButton&&showDrawButton&&showPassButton) {
				showPassButton = false;
			}

			// With no choice except draw, the draw is taken without showing the panel.
			if (!showChowButton&&!showPongButton&&!showKongButton&&!showHuButton&&!showPassButton) {
				if (showDrawButton) {
					advanceTurn();
				}
			} else {
				// At most one countdown starts, with pass taking precedence. stopActiveTimer relies
				// on this.
				if (showPassButton) {
					passTimerTicks = 0;
					startTimer(1);
				} else if(showDrawButton){
					drawTimerTicks = 0;
					startTimer(2);
				}
				drawFrame();
				actionPanel.setActive(true);
				actionPanel.showTiles(showHuButton, showKongButton, showPongButton, showChowButton, showPassButton, showDrawButton); 
			}
		}
	}

	private void drawHuDialog() {
		drawOverlay(supportBitmap);
	}

	private void drawScoreDialog()
	{
		Canvas canvas = new Canvas(bufferBitmap);
		canvas.drawBitmap(backBitmap, 0, 0, paint);
		canvas.drawARGB(128, 0, 0, 0);
		int x = (MahjongParadise.screenWidth - earnChipBitmap.getWidth()) / 2;
		int y = (MahjongParadise.screenHeight - earnChipBitmap.getHeight()) / 2;
		canvas.drawBitmap(earnChipBitmap, x, y, paint);
		double scale = Math.min(MahjongParadise.screenWidth/320.0, MahjongParadise.screenHeight/480.0);
		drawNumber(canvas, pointsLeft[1], x + (int) (130.0*scale), y + (int) (scale*105.0));
		canvas.drawBitmap(okButtonBitmap, okButtonRect.left, okButtonRect.top, paint);
	}

	private int takePlayerTile() {
		return takeTile(1, true);
	}

	final void refreshSeats() {
		drawSeatTiles(0);
		drawSeatTiles(1);
	}

	private void startThread() {
		new Thread(new DiceRollTask(this)).start();
	}

	public final void stopActiveTimer() {
		if (timerRunning[1]) {
			stopTimer(1);
			passTimerTicks = 0;
		} else if (timerRunning[2]) {
			stopTimer(2);
			drawTimerTicks = 0;
		}
	}

	public final void setGameState(int newState) {
		int oldState = gameState;
		gameState = newState;
		if (oldState != 2 & newState == 2) {
			turnHandler.scheduleTurn();
		}
	}

	public final void setGame(MahjongParadise paradise) {
		game = paradise;
		for (int i = 0; i < 2; i++) {
			pointsLeft[i] = game.loadIntPref(MahjongParadise.KEY_SCORE_1 + i, 2000);
		}
		roundIndex = game.loadIntPref(MahjongParadise.KEY_GIRL, 0);
		dealerStreak = game.loadIntPref(MahjongParadise.KEY_DRESS, 0);
		// start over when the saved points went below zero
		if (pointsLeft[1] < 0) {
			game.savePrefInt(MahjongParadise.KEY_GIRL, 0);
			game.savePrefInt(MahjongParadise.KEY_DRESS, 0);
			for (int i = 0; i < 2; i++) {
				game.savePrefInt(MahjongParadise.KEY_SCORE_1 + i, 2000);
				pointsLeft[i] = 2000;
			}
			roundIndex = 0;
			dealerStreak = 0;
			return;
		}
	}

	public final void init() {
		setFocusable(true);
		getContext().getResources();
		backBitmap = game.backgroundBitmap;
		scoreBoardBitmap = game.scoreBoard;
		buttonBitmap = game.continueUp;
		boardBitmap = game.poolBorder;
		bufferBitmap = game.backgroundCopy;
		wonBitmap = game.wonMessage;
		pickerBitmap = game.pickerImage;
		supportBitmap = game.supportMessage;
		gameOverBitmap = game.gameOverMessage;
		championBitmap = game.championMessage;
		earnChipBitmap = game.earnChipMessage;
		okButtonBitmap = game.okButton;
		viewWidth = backBitmap.getWidth();
		viewHeight = backBitmap.getHeight();
		tileSheet = game.majongBig;
		smallTileSheet = game.majongSmall;
		diceBitmaps = new Bitmap[6];
		for (int i = 0; i < 6; i++) {
			diceBitmaps[i] = game.diceImages[i];
		}
		endBitmap = game.endImage;
		lostBitmap = game.lostMessage;
		digitBitmaps = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			digitBitmaps[i] = game.digitImages[i];
		}
		dashBitmap = game.dashImage;
		digitWidth = digitBitmaps[0].getWidth();
		digitHeight = digitBitmaps[0].getHeight();
		actionBitmaps = new Bitmap[7];
		for (int i = 0; i < 7; i++) {
			actionBitmaps[i] = game.actionImages[i];
		}
		girlBitmaps = new Bitmap[3];
		dealerCounter = dealerStreak;
		game.loadGirlImages(roundIndex, dealerStreak);
		for (int i = 0; i < 3; i++) {
			girlBitmaps[i] = game.girlImages[i];
		}
		soundPlayer = new SoundPlayer();
		soundPlayer.initialize(getContext());
		soundPlayer.loadSound(1, com.calvilor_3.R.raw.eat);
		soundPlayer.loadSound(2, com.calvilor_3.R.raw.discard);
		soundPlayer.loadSound(3, com.calvilor_3.R.raw.pong);
		soundPlayer.loadSound(4, com.calvilor_3.R.raw.hint);
		soundPlayer.loadSound(5, com.calvilor_3.R.raw.hu);
		soundPlayer.loadSound(6, com.calvilor_3.R.raw.self_pick);
		soundPlayer.loadSound(7, com.calvilor_3.R.raw.gong);
		soundPlayer.loadSound(8, com.calvilor_3.R.raw.dice);
		soundPlayer.loadSound(9, com.calvilor_3.R.raw.end);
		soundPlayer.loadSound(10, com.calvilor_3.R.raw.action);
		soundPlayer.loadSound(11, com.calvilor_3.R.raw.win);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, 1));
		paint.setTextSize(16.0F);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		wall = new byte[136];
		handTiles = new byte[2][24];
		tileStates = new byte[2][24];
		tileCounts = new int[36];
		actionFlags = new int[2];
		suitCounts = new int[9];
		heldCounts = new int[36];
		suitRemainders = new int[4];
		suitStates = new byte[4][5];
		chowChoiceColumns = new int[3];
		kongChoiceColumns = new int[4];
		meldTiles = new byte[6][4];
		diceValues = new int[3];
		fanFlags = new int[6];
		scoreTable = new int[100];
		initialized = true;
		humanTurn = false;
		calledSeat = 200;
		handFinished = true;
		handOver = false;
		awaitingDiscard = false;
		roundEnded = false;
		prevailingWind = 0;
		currentSeat = 0;
		dealerSeat = 0;
		roundCount = 0;
		wallPointer = 241;
		basePayment = 100;
		pointsPerFan = 50;
		selectedIndex = 0;
		payingSeat = -1;
		dragging = false;
		hintShown = false;
		for (int i = 0; i < 100; i++) {
			if (i <= 14) {
				scoreTable[i] = 88;
			} else if (i <= 18) {
				scoreTable[i] = 64;
			} else if (i <= 20) {
				scoreTable[i] = 48;
			} else if (i <= 23) {
				scoreTable[i] = 32;
			} else if (i > 30 && i != 91) {
				if (i <= 36) {
					scoreTable[i] = 16;
				} else if (i <= 41) {
					scoreTable[i] = 12;
				} else if (i <= 51) {
					scoreTable[i] = 8;
				} else if (i <= 60) {
					scoreTable[i] = 6;
				} else if (i <= 70) {
					scoreTable[i] = 2;
				} else {
					scoreTable[i] = 1;
				}
			} else {
				scoreTable[i] = 24;
			}
		}
		discardBoard.set(0, 0, MahjongParadise.screenWidth, MahjongParadise.screenHeight / 2);
		int boardLeft = (viewWidth - boardBitmap.getWidth()) / 2;
		int boardTop = viewHeight / 2 + (viewHeight / 2 - boardBitmap.getHeight()) / 2;
		bounds = new Rect(boardLeft, boardTop, boardBitmap.getWidth() + boardLeft, boardBitmap.getHeight() + boardTop);
		wallCountX = bounds.right - digitWidth * 3 / 2;
		wallCountY = digitHeight;
		roundX = bounds.left + digitWidth * 3 / 2;
		roundY = digitHeight;
		// both tile sheets hold 37 tiles side by side
		smallTileWidth = smallTileSheet.getWidth() / 37;
		smallTileHeight = smallTileSheet.getHeight();
		TILE_WIDTH = tileSheet.getWidth() / 37;
		MahjongView.TILE_HEIGHT = tileSheet.getHeight();
		COMPUTER_HAND_X = (viewWidth - smallTileWidth * 14) / 2;
		COMPUTER_HAND_Y = viewHeight / 2 + margin + margin / 2;
		HAND_X = (viewWidth - TILE_WIDTH * 14 - TILE_WIDTH / 4) / 2;
		HAND_TOP = viewHeight - margin - MahjongView.TILE_HEIGHT;
		int discardLeft = (viewWidth - smallTileWidth * 15) / 2;
		int discardTop = bounds.top + (bounds.height() - smallTileHeight * 3) / 2;
		boardRect.set(discardLeft, discardTop, smallTileWidth * 15 + discardLeft, smallTileHeight * 3 + discardTop);
		endBitmapX = (MahjongParadise.screenWidth - endBitmap.getWidth()) / 2;
		endBitmapY = MahjongParadise.screenHeight / 2 + (MahjongParadise.screenHeight / 2 - endBitmap.getHeight()) / 2;
		int buttonLeft = (MahjongParadise.screenWidth - buttonBitmap.getWidth()) / 2;
		int buttonTop = MahjongParadise.screenHeight - buttonBitmap.getHeight() * 5 / 4;
		buttonRect.set(buttonLeft, buttonTop, buttonBitmap.getWidth() + buttonLeft, buttonBitmap.getHeight() + buttonTop);
		int okLeft = (MahjongParadise.screenWidth - okButtonBitmap.getWidth()) / 2;
		int okTop = (MahjongParadise.screenHeight - wonBitmap.getHeight()) / 2 + wonBitmap.getHeight() - okButtonBitmap.getHeight() / 2;
		okButtonRect = new Rect(okLeft, okTop, okButtonBitmap.getWidth() + okLeft, okButtonBitmap.getHeight() + okTop);
		kongOffset = MahjongParadise.screenHeight * 4 / 320;
		lastDiscardSeat = -1;
		startThread();
	}

	protected final void applyChowChoice(int choice) {
		// chowChoiceColumns[choice] is an offset from concealedStart into player 1's slots.
		int slot = chowChoiceColumns[choice] + concealedStart;
		byte tile = handTiles[1][slot];
		if (tile > lastTile) {
			applyChow(tile - 2, 1);
		} else {
			applyChow(tile, 1);
		}
		if (tile >= 0) {
			sortHand(1);
			drawSeatTiles(1);
			showPassButton = false;
			showKongButton = false;
			showHuButton = false;
			showPongButton = false;
			showChowButton = false;
			showDrawButton = false;
			checkClaims();
			discardPending = false;
			drawFrame();
			choosingMeld = false;
			awaitingDiscard = true;
			announceSeat(0, 1);
			raisedColumn = -1;
			checkKong(1, false);
		}
	}

	public final void createMenu() {
		chowSelector = new TileSelector();
		chowSelector.setGame(game);
		chowSelector.measure();
		chowSelector.setView(this);
		chowSelector.redrawPending = false;
	}

	public final void createActionPanel() {
		actionPanel = new TileSelectionOverlay();
		actionPanel.setActivity(game);
		actionPanel.loadBitmaps();
		actionPanel.setView(this);
		actionPanel.setActive(false);
	}

	public final int addBonusPoints() {
		pointsLeft[1] += 500;
		return pointsLeft[1];
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
		handler.post(drawRunnable);
	}

	public final void runComputerTurn() {
		if (gameState == 2) {
			int noClaim = 1;
			int drawAfterClaim = 1;

			int result = random.nextInt(9999) % 10;

			if (result == 0 || result == 1 || result == 2) {
				dealing = true;
				discardEnabled = false;
				drawStatusButtons();
			} else if (result == 3 || result == 4) {
				dealing = false;
				discardEnabled = true;
				drawStatusButtons();
			} else {
				dealing = false;
				discardEnabled = false;
				drawStatusButtons();
			}

			// Every break turn lands on turnHandler.scheduleTurn(), so each exit path still reports
			// the end of the turn.
			turn: {
				if (humanTurn) {
					if (result > 0) {
						if (roundIndex == 0) {
							if (random.nextInt(9999) % 3 == 0) {
								if (mode == 0) {
									mode = 1;
								} else if (mode == 1) {
									mode = 2;
								} else {
									mode = 1;
								}
							}
						} else if (roundIndex > 0 && random.nextInt(9999) % 4 == 0) {
							if (mode == 0) {
								mode = 1;
							} else {
								mode = 0;
							}
						}
					}
				} else {
					if (mode > 0)
						mode--;
					if (lastTile >= 0) {
						if (lastDiscardSeat >= 0) {

							claimingSeat = -1;
							// action bits: 0x80 win, 0x40 kong, 0x20 pong, 0x10 chow
							actionFlags[0] = 0;
							actionFlags[1] = 0;
							actionFlags[currentSeat] = 0;

							if (checkWinningHand(currentSeat, false, false))
								actionFlags[currentSeat] |= 0x80;

							if (heldCounts[lastTile] == 4) {
								actionFlags[currentSeat] |= 0x40;
								actionFlags[currentSeat] |= 0x20;
							} else if (heldCounts[lastTile] == 3) {
								actionFlags[currentSeat] |= 0x20;
							}
							if (lastTile > 6) {
								if (lastTile == 7 || lastTile == 16 || lastTile == 25) {
									if (heldCounts[lastTile + 1] > 0 && heldCounts[lastTile + 2] > 0)
										actionFlags[currentSeat] |= 0x10;
								} else if (lastTile == 8 || lastTile == 17 || lastTile == 26) {
									if (heldCounts[lastTile + 1] > 0
											&& (heldCounts[lastTile - 1] > 0 || heldCounts[lastTile + 2] > 0))
										actionFlags[currentSeat] |= 0x10;
								} else if (lastTile == 15 || lastTile == 24 || lastTile == 33) {
									if (heldCounts[lastTile - 1] > 0 && heldCounts[lastTile - 2] > 0)
										actionFlags[currentSeat] |= 0x10;
								} else if (lastTile == 14 || lastTile == 23 || lastTile == 32) {
									if (heldCounts[lastTile - 1] > 0
											&& (heldCounts[lastTile + 1] > 0 || heldCounts[lastTile - 2] > 0))
										actionFlags[currentSeat] |= 0x10;
								} else if (heldCounts[lastTile - 1] > 0
										&& (heldCounts[lastTile + 1] > 0 || heldCounts[lastTile - 2] > 0)) {
									actionFlags[currentSeat] |= 0x10;
								} else if (heldCounts[lastTile + 1] > 0 && heldCounts[lastTile + 2] > 0) {
									actionFlags[currentSeat] |= 0x10;
								}
							}
							// A win always records the seat in claimingSeat, but only a seat
							// other than 1 sets handFinished and ends the hand in the next block. Seat
							// 1's win is handled in the claimingSeat == 1 branch.
							if (0x80 == (actionFlags[currentSeat] & 0x80)) {
								claimingSeat = currentSeat;
								if (currentSeat != 1)
								{
									handFinished = true;
								}
							}
							if (0x20 == (actionFlags[currentSeat] & 0x20))
								claimingSeat = currentSeat;
						}

						if (handFinished) {
							checkWinningHand(currentSeat, false, true);
							payingSeat = 1;
							winType = 2;
							setGameState(4);
							setGameState(0);
							drawWinningHand(currentSeat);
							drawFrame();
							announceSeat(3, currentSeat);
							scorePending = true;
							kongReplacementWin = false;
							break turn;
						}

						// Seat 1 does not decide here. Its option flags are set and humanTurn is
						// raised, so later calls take the mode branch at the top instead.
						if (claimingSeat == 1) {
							checkKong(1, false);
							if (heldCounts[lastTile] == 3) {
								showKongButton = true;
								showPongButton = true;
							} else if (heldCounts[lastTile] == 2)
								showPongButton = true;
							if (0x10 == (actionFlags[1] & 0x10))
								showChowButton = true;
							if (0x80 == (actionFlags[1] & 0x80)) {
								checkWinningHand(currentSeat, false, true);
								showHuButton = true;
							}
							showDrawButton = true;
							soundPlayer.playSound(4);
							choosingMeld = false;
							checkClaims();
							unsafeSleep(300);
							humanTurn = true;
							break turn;
						}

						if (claimingSeat == 0) {
							canPong = false;
							checkKong(currentSeat, false);
							int commentId;
							if (heldCounts[lastTile] == 3) {
								if (isHandComplete(currentSeat, (byte) 2, false)) {
									claimed = true;
									drawAfterClaim = 1;
									noClaim = 0;
									commentId = 2;
								} else if (claimAsPong) {
									claimed = true;
									drawAfterClaim = 0;
									noClaim = 0;
									commentId = 5;
								} else if (hasWait && handSize > 4 && 0x10 == (actionFlags[currentSeat] & 0x10)
										&& canChow(currentSeat)) {
									claimed = true;
									drawAfterClaim = 0;
									noClaim = 0;
									commentId = 1;
								} else {
									noClaim = 1;
									commentId = 0;
								}
							} else if (heldCounts[lastTile] == 2) {
								int takePong;
								chowCheck: {
									if (handSize <= 4) {
										takePong = 0;
									} else {
										int seatIndex = currentSeat;
										// suitCopy is a private copy of the nine counts in the
										// claimed tile's suit, so the decrements in the
										// run-peeling scans below never change heldCounts.
										int[] suitCopy = new int[9];
										int checksNeeded = 0;
										int pairShort = 0;
										hasWait = false;
										int suitPos;
										if (lastTile > 6) {
											int hasPair = 0;
											int hasSecondPair = 0;
											// Stops once a second pair is found. Only hasPair is
											// read afterwards, so one pair anywhere in the hand is
											// enough to skip the claim in a suit whose suitStates
											// entry is 1.
											for (int k = 0; k <= 33 && hasSecondPair == 0; k++) {
												if (heldCounts[k] == 2) {
													if (hasPair == 0) {
														hasPair = 1;
													} else {
														hasSecondPair = 1;
													}
												}
											}
											int startTile;
											if (lastTile <= 15) {
												if (suitStates[seatIndex][1] == 1 && hasPair != 0) {
													takePong = 0;
													break chowCheck;
												}
												startTile = 7;
											} else if (lastTile <= 24) {
												if (suitStates[seatIndex][2] == 1 && hasPair != 0) {
													takePong = 0;
													break chowCheck;
												}
												startTile = 16;
											} else {
												if (suitStates[seatIndex][3] == 1 && hasPair != 0) {
													takePong = 0;
													break chowCheck;
												}
												startTile = 25;
											}

											suitPos = lastTile - startTile;
											for (int k = 0; k < 9; k++) {
												suitCopy[k] = heldCounts[startTile + k];
											}

											// suitPos is the position 0..8 inside the suit. For
											// example, lastTile 19 gives startTile 16 and
											// suitPos 3. Cases 0, 1, 7 and 8 are edges where a
											// run can only extend one way. The default case covers
											// 2..6, so the suitPos-2 and suitPos+2 reads
											// stay inside suitCopy.
											switch (suitPos) {
											case 0: {
												if (suitCopy[1] == 0 || suitCopy[2] == 0) {
													takePong = 1;
												} else if (suitCopy[3] != 0 && suitCopy[3] != 2) {
													checksNeeded = 1;
													takePong = 0;
												} else if (suitCopy[1] < 2 || suitCopy[2] < 2) {
													checksNeeded = 1;
													takePong = 0;
												} else if (suitCopy[1] > 2 || suitCopy[2] > 2) {
													takePong = 1;
												} else if (suitCopy[3] == 2) {
													takePong = 1;
												} else {
													takePong = 0;
												}
												break;
											}
											case 1: {
												if (suitCopy[2] == 0 || suitCopy[0] == 0 && suitCopy[3] == 0) {
													takePong = 1;
												} else if (suitCopy[3] != 0 && suitCopy[3] != 2) {
													checksNeeded = 1;
													takePong = 0;
												} else if (suitCopy[0] < 2 || suitCopy[2] < 2) {
													checksNeeded = 1;
													takePong = 0;
												} else if (suitCopy[0] > 2 || suitCopy[2] > 2) {
													takePong = 1;
												} else if (suitCopy[3] == 2) {
													takePong = 1;
												} else {
													takePong = 0;
												}
												break;
											}
											case 7: {
												if (suitCopy[6] == 0 || suitCopy[8] == 0 && suitCopy[5] == 0) {
													takePong = 1;
												} else if (suitCopy[5] != 0 && suitCopy[5] != 2) {
													checksNeeded = 1;
													takePong = 0;
												} else if (suitCopy[6] < 2 || suitCopy[8] < 2) {
													checksNeeded = 1;
													takePong = 0;
												} else if (suitCopy[6] > 2 || suitCopy[8] > 2) {
													takePong = 1;
												} else if (suitCopy[5] == 2) {
													takePong = 1;
												} else {
													takePong = 0;
												}
												break;
											}
											case 8: {
												if (suitCopy[7] == 0 || suitCopy[6] == 0) {
													takePong = 1;
												} else if (suitCopy[5] != 0 && suitCopy[5] != 2) {
													checksNeeded = 1;
													takePong = 0;
												} else if (suitCopy[6] < 2 || suitCopy[7] < 2) {
													checksNeeded = 1;
													takePong = 0;
												} else if (suitCopy[6] > 2 || suitCopy[7] > 2) {
													takePong = 1;
												} else if (suitCopy[5] == 2) {
													takePong = 1;
												} else {
													takePong = 0;
												}
												break;
											}
											default: {
												if (suitCopy[suitPos - 1] == 0) {
													if (suitCopy[suitPos + 1] == 0 || suitCopy[suitPos + 2] == 0) {
														takePong = 1;
													} else if (suitCopy[suitPos + 1] < 2
															|| suitCopy[suitPos + 2] < 2) {
														checksNeeded = 1;
														takePong = 0;
													} else if (suitCopy[suitPos + 1] > 2
															|| suitCopy[suitPos + 2] > 2) {
														takePong = 1;
													} else if (suitPos < 6 && suitCopy[suitPos + 3] == 2) {
														takePong = 1;
													} else {
														takePong = 0;
													}
												} else if (suitCopy[suitPos + 1] == 0) {
													if (suitCopy[suitPos - 1] == 0 || suitCopy[suitPos - 2] == 0) {
														takePong = 1;
													} else if (suitCopy[suitPos - 1] < 2
															|| suitCopy[suitPos - 2] < 2) {
														checksNeeded = 1;
														takePong = 0;
													} else if (suitCopy[suitPos - 1] > 2
															|| suitCopy[suitPos - 2] > 2) {
														takePong = 1;
													} else if (suitPos >= 3 && suitCopy[suitPos - 3] == 2) {
														takePong = 1;
													} else {
														takePong = 0;
													}
												} else if (suitCopy[suitPos - 1] < 2 || suitCopy[suitPos + 1] < 2) {
													checksNeeded = 1;
													takePong = 0;
												} else if (suitCopy[suitPos - 1] > 2
														|| suitCopy[suitPos + 1] > 2) {
													takePong = 1;
												} else {
													takePong = 0;
												}
												break;
											}
											}// switch

										} else {
											takePong = 1;
											suitPos = 0;
										}

										if (checksNeeded != 0) {
											int lowerStuck = 0;
											int isolatedFound;
											int upperStuck;
											if (suitPos <= 5) {
												upperStuck = 0;
												isolatedFound = 0;
												for (int k = suitPos + 1; k < 9 && upperStuck == 0; k++) {
													if (suitCopy[k] == 1) {
														if (k < 7 && suitCopy[k + 1] > 0 && suitCopy[k + 2] > 0) {
															suitCopy[k]--;
															suitCopy[k + 1]--;
															suitCopy[k + 2]--;
															if (k == 6 || suitCopy[k + 3] == 0) {
																if (suitCopy[k + 1] == 0) {
																	k += 2;
																	if (suitCopy[k] < 2) {
																		pairShort = 1;
																	}
																}
																k = 9;
															}
														} else if (k < 8) {
															if (suitCopy[k + 1] == 0 || suitCopy[k + 1] >= 2) {
																isolatedFound = 1;
															}
															upperStuck = 1;
														}
													} else if (suitCopy[k] >= 2) {
														k = 9;
													}
												}
											} else if (suitPos < 7 && suitCopy[suitPos + 1] > 0
													&& suitCopy[suitPos + 2] > 0
													&& (suitCopy[suitPos + 1] == 1 && suitCopy[suitPos + 2] == 1
															|| (suitCopy[suitPos + 1] == 1 || suitCopy[suitPos + 2] == 1)
																	&& (suitCopy[suitPos + 1] == 2
																			|| suitCopy[suitPos + 2] == 2))) {
												upperStuck = 1;
												isolatedFound = 0;
											} else {
												upperStuck = 0;
												isolatedFound = 0;
											}

											if (suitPos >= 3) {
												for (int k = suitPos - 1; k >= 0; k--) {
													if (lowerStuck != 0) {
														break;
													}
													if (suitCopy[k] == 1) {
														if (k >= 2 && suitCopy[k - 1] > 0 && suitCopy[k - 2] > 0) {
															suitCopy[k]--;
															suitCopy[k - 1]--;
															suitCopy[k - 2]--;
															if (k == 2 || suitCopy[k - 3] == 0) {
																if (suitCopy[k - 1] == 0 && suitCopy[k - 2] < 2) {
																	pairShort = 1;
																}
																k = -1;
															}
														} else if (k > 0) {
															if (suitCopy[k - 1] == 0 || suitCopy[k - 1] >= 2) {
																isolatedFound = 1;
															}
															lowerStuck = 1;
														}
													} else if (suitCopy[k] >= 2) {
														k = -1;
													}
												}
											} else if (suitPos >= 2 && suitCopy[suitPos - 1] > 0
													&& suitCopy[suitPos - 2] > 0
													&& (suitCopy[suitPos - 1] == 1 && suitCopy[suitPos - 2] == 1
															|| (suitCopy[suitPos - 1] == 1 || suitCopy[suitPos - 2] == 1)
																	&& (suitCopy[suitPos - 1] == 2
																			|| suitCopy[suitPos - 2] == 2))) {
												lowerStuck = 1;
											} else {
												lowerStuck = 0;
											}
											if (upperStuck == 0 && lowerStuck == 0) {
												takePong = 1;
											} else if (pairShort != 0 && (upperStuck == 0 || lowerStuck == 0)
													&& isolatedFound != 0) {
												takePong = 1;
											} else {
												hasWait = true;
											}
										}

										if (takePong != 0) {
											applyPong(seatIndex);
										}
									}
								}
								if (takePong != 0) {
									claimed = true;
									drawAfterClaim = 0;
									noClaim = 0;
									commentId = 5;
								} else if (hasWait && handSize > 4 && 0x10 == (actionFlags[currentSeat] & 0x10)
										&& canChow(currentSeat)) {
									claimed = true;
									drawAfterClaim = 0;
									noClaim = 0;
									commentId = 1;
								} else {
									noClaim = 1;
									commentId = 0;
								}
							} else {
								noClaim = 1;
								commentId = 0;
							}
							if (noClaim == 0) {
								announceSeat(commentId, currentSeat);
								sortHand(currentSeat);
								drawSeatTiles(currentSeat);
								discardPending = false;
								dealing = false;
								unsafeSleep(200);

								drawFrame();
							}
						} else if (0x10 == (actionFlags[currentSeat] & 0x10)) {
							canPong = false;
							checkKong(currentSeat, false);

							if (currentSeat == 1) {
								showChowButton = true;
								humanTurn = true;
								showDrawButton = true;
								choosingMeld = false;
								checkClaims();
								drawFrame();
								soundPlayer.playSound(4);
								break turn;
							}
							if (handSize > 4 && canChow(currentSeat)) {
								announceSeat(1, currentSeat);
								sortHand(currentSeat);
								claimed = true;
								drawSeatTiles(currentSeat);
								discardPending = false;
								dealing = false;
								unsafeSleep(200);

								drawFrame();
								noClaim = 0;
								drawAfterClaim = 0;
							} else {
								noClaim = 1;
								drawAfterClaim = 1;
							}
						} else {
							canPong = false;
							noClaim = 1;
							drawAfterClaim = 1;
						}

						// After a claim with drawAfterClaim set, tiles are drawn in a loop for as
						// long as each draw completes another set (drawAgain). The loop stops at
						// once on a win.
						if (noClaim == 0) {
							if (drawAfterClaim != 0) {
								int won = 0;
								boolean drawAgain;
								do {
									drawnKongType = takeTile(currentSeat, false);
									dealComplete = false;

									if (checkWinningHand(currentSeat, true, false)) {

										checkWinningHand(currentSeat, true, true);
										winType = 1;
										handFinished = true;
										setGameState(0);
										drawWinningHand(currentSeat);
										payingSeat = 1;
										drawFrame();
										announceSeat(6, currentSeat);
										unsafeSleep(500);
										// The win came on a kong's replacement tile.
										scorePending = true;
										kongReplacementWin = true;
										won = 1;
										drawAgain = false;

									} else if (drawnKongType > 0) {
										if (drawnKongType == 1) {
											// A drawnKongType of 1 passes 3 to isHandComplete, and
											// any higher count passes 2. drawnKongType is then
											// cleared so the next pass starts from zero.
											drawAgain = isHandComplete(currentSeat, (byte) 3, true);
										} else {
											drawAgain = isHandComplete(currentSeat, (byte) 2, true);
										}
										if (drawAgain)
											announceSeat(2, currentSeat);
										else
											announceSeat(5, currentSeat);
										drawnKongType = 0;
									} else if (canDeclareKong(currentSeat)) {
										announceSeat(2, currentSeat);
										drawAgain = true;
									} else {
										drawAgain = false;
									}

									if (won == 0) {
										drawSeatTiles(currentSeat);
										drawFrame();
										unsafeSleep(100);
									}
								} while (drawAgain);

								if (won != 0) {
									break turn;
								}

								// When wallBackIndex is within 70 of drawIndex, no discard follows.
								// The round ends, input is locked and
								// the button is shown.
								if (wallBackIndex - drawIndex < 70) {
									setGameState(0);
									drawFrame();
									drawOverlay(endBitmapX, endBitmapY);
									drawFrame();
									soundPlayer.playSound(9);
									unsafeSleep(200);

									handFinished = true;
									winType = 0;

									scorePending = true;
									kongReplacementWin = false;
									buttonVisible = true;
									break turn;
								}
								sortHand(currentSeat);
								drawSeatTiles(currentSeat);
								drawFrame();
								unsafeSleep(200);
							}
							discardTile(currentSeat);
							sortHand(currentSeat);
							drawSeatTiles(currentSeat);
							drawFrame();
							// lastDiscardSeat must be set before currentSeat advances, since it
							// records who made this discard.
							lastDiscardSeat = currentSeat;
							currentSeat++;
							unsafeSleep(200);
							break turn;
						}

						drawSeatTiles(4);
						discardPending = false;
						// Moves the discard cursor one tile, for example 18 px right with the
						// default smallTileWidth. At boardRect.right it wraps to boardRect.left and
						// drops one smallTileHeight (25).
						cursorX += smallTileWidth;
						if (cursorX >= boardRect.right) {
							cursorX = boardRect.left;
							cursorY += smallTileHeight;
						}
						drawFrame();
					}

					if (noClaim != 0) {
						if (currentSeat == 0) {
							announceSeat(4, currentSeat);
							int won = 0;
							boolean madeKong = false;
							boolean drawAgain;
							do {
								drawnKongType = takeTile(currentSeat, true);
								dealComplete = false;

								if (checkWinningHand(currentSeat, true, false)) {
									checkWinningHand(currentSeat, true, true);

									handFinished = true;
									winType = 1;

									setGameState(0);
									drawWinningHand(currentSeat);
									payingSeat = 1;
									drawFrame();
									announceSeat(6, currentSeat);
									unsafeSleep(500);
									scorePending = true;
									// kongReplacementWin carries whether an earlier pass of this loop
									// completed a set before the win.
									kongReplacementWin = madeKong;
									won = 1;
									drawAgain = false;
								} else if (drawnKongType > 0) {

									if (drawnKongType == 1) {
										drawAgain = isHandComplete(currentSeat, (byte) 3, true);
									} else {
										drawAgain = isHandComplete(currentSeat, (byte) 2, true);
									}
									drawnKongType = 0;
									if (drawAgain) {
										announceSeat(2, currentSeat);
										madeKong = true;
									} else {
										announceSeat(5, currentSeat);
									}

								} else if (canDeclareKong(currentSeat)) {
									announceSeat(2, currentSeat);
									drawAgain = true;
								} else {
									drawAgain = false;
								}
								if (won == 0) {
									drawSeatTiles(currentSeat);
									drawFrame();
									unsafeSleep(100);
								}
							} while (drawAgain);

							if (won == 0) {
								if (wallBackIndex - drawIndex < 70) {
									setGameState(0);

									drawFrame();
									drawOverlay(endBitmapX, endBitmapY);
									drawFrame();
									soundPlayer.playSound(9);
									unsafeSleep(200);

									handFinished = true;
									winType = 0;

									scorePending = true;
									kongReplacementWin = false;
									buttonVisible = true;
								} else {
									sortHand(currentSeat);
									drawSeatTiles(currentSeat);
									drawFrame();
									unsafeSleep(200);
									discardTile(currentSeat);
									sortHand(currentSeat);
									drawSeatTiles(currentSeat);
									drawFrame();
									lastDiscardSeat = currentSeat;
									currentSeat++;
								}
								unsafeSleep(200);
							}
						} else {
							humanTurn = true;
							showDrawButton = true;
							checkClaims();
							drawFrame();
							unsafeSleep(200);
						}
					}
				}
			}
			turnHandler.scheduleTurn();
		}
	}

	// 通过锁画布，解锁的方式开启绘画
	public final void drawFrame() {
		Canvas canvas = surfaceHolder.lockCanvas();
		if (surfaceHolder != null && canvas != null) {
			synchronized (surfaceHolder) {
				onDraw(canvas);
			}
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

    protected final void declareWin() {
        setGameState(0);
        // selfDrawWinOffered selects winType 1 with announcement 6, otherwise winType 2 with announcement
        // 3.
        if (selfDrawWinOffered) {
            checkWinningHand(currentSeat, true, true);
            winType = 1;
        } else {
            checkWinningHand(currentSeat, false, true);
            winType = 2;
        }

        handFinished = true;
        showPassButton = false;
        this.showDrawButton = false;
        showKongButton = false; // 杠
        showHuButton = false;
        showPongButton = false; // 碰
        showChowButton = false; // 吃
        drawWinningHand(1);
        checkClaims();
        drawFrame();
        if (selfDrawWinOffered) {
            announceSeat(6, 1);
        } else {
            announceSeat(3, 1);
        }

        unsafeSleep(200);

        scorePending = true;
        kongReplacementWin = discardLocked;
    }

    protected final void advanceTurn() {
        if ((showChowButton || showKongButton || showPongButton || showHuButton) && discardPending) {
            drawSeatTiles(4);
            discardPending = false;
            // 弃牌位置右移，到行尾则换行
            cursorX += smallTileWidth;
            if (cursorX >= boardRect.right) {
                cursorX = boardRect.left;
                cursorY += smallTileHeight;
            }
        }
        choosingMeld = false;
        announceSeat(4, 1);
        drawnKongType = takeTile(1, true);

        dealComplete = false;
        showPassButton = false;
        showKongButton = false; // 杠
        showHuButton = false;
        showPongButton = false; // 碰
        showChowButton = false; // 吃
        this.showDrawButton = false;
        checkClaims();

        // 检查玩家是否可以胡
        if (checkWinningHand(currentSeat, true, false)) {
            awaitingDiscard = true;
            showPassButton = true;
            showHuButton = true;
            selfDrawWinOffered = true;
            drawSeatTiles(1);
            drawFrame();
            checkClaims();
        } else if (drawnKongType > 0) {
            awaitingDiscard = true;
            showPassButton = true;
            showKongButton = true; // 杠
            drawnKongOffered = true; // 杠
            drawSeatTiles(1);
            checkClaims();
            drawFrame();
            humanTurn = true;
        } else if (canDeclareKong(1)) {
            awaitingDiscard = true;
            showPassButton = true;
            showKongButton = true; // 杠
            handKongOffered = true;
            drawSeatTiles(1);
            checkClaims();
            drawFrame();
            humanTurn = true;
            raisedColumn = -1;
        } else {
            discardLocked = false;
            showDrawButton = false;
            drawSeatTiles(1);
            checkClaims();
            drawFrame();

            awaitingDiscard = true;
            announceSeat(0, 1);
            raisedColumn = -1;
            checkKong(1, false);
            discardTimerTicks = 0;
            startTimer(0);
        }
    }

    protected final void declarePong() {
        announceSeat(5, 1);

        claimed = true;
        currentSeat = 1;
        applyPong(1);
        sortHand(1);
        drawSeatTiles(1);
        showPassButton = false;
        showKongButton = false; // 杠
        showHuButton = false;
        showPongButton = false; // 碰
        showChowButton = false; // 吃
        this.showDrawButton = false;
        checkClaims();
        discardPending = false;
        drawFrame();

        unsafeSleep(300);

        choosingMeld = false;
        awaitingDiscard = true;
        announceSeat(0, 1);
        raisedColumn = -1;

        checkKong(1, false);
    }

    protected final void resolveChow() {
        announceSeat(1, 1);

        claimed = true;
        if (lastTile == 7 || lastTile == 25 || lastTile == 16
                || lastTile == 15 || lastTile == 33 || lastTile == 24) {
            if (lastTile == 7 || lastTile == 25 || lastTile == 16) {
                applyChow(lastTile, 1);
            } else {
                applyChow(lastTile - 2, 1);
            }

            sortHand(1);
            drawSeatTiles(1);
            showPassButton = false;
            showKongButton = false; // 杠
            showHuButton = false;
            showPongButton = false; // 碰
            showChowButton = false; // 吃
            this.showDrawButton = false;
            checkClaims();
            discardPending = false;
            drawFrame();
            choosingMeld = false;
            awaitingDiscard = true;
            announceSeat(0, 1);
            raisedColumn = -1;
            countHand(1);
            return;
        }

        showChowButton = false;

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
        // nearest missing tile above lastTile decides. Example: lastTile 10 with heldCounts[11]
        // == 0 leaves chowEnd 10.
        while (temp > lastTile) {
            if (heldCounts[temp] == 0)
                chowEnd = temp - 1;
            temp--;
        }

        // 找到最小值
        temp = chowStart;
        // Mirrors the scan above, so chowStart ends just after the nearest missing tile below
        // lastTile. Example: lastTile 10 with heldCounts[8] == 0 and heldCounts[9] > 0 gives
        // chowStart 9.
        while (temp < lastTile) {
            if (heldCounts[temp] == 0)
                chowStart = temp + 1;
            temp++;
        }

        // 只有一种吃法时直接吃
        if (chowStart + 2 == chowEnd) {
            applyChow(chowStart, 1);
            sortHand(1);
            drawSeatTiles(1);
            showPassButton = false;
            showKongButton = false; // 杠
            showHuButton = false;
            showPongButton = false; // 碰
            showChowButton = false; // 吃
            this.showDrawButton = false;
            checkClaims();
            discardPending = false;
            drawFrame();
            choosingMeld = false;
            awaitingDiscard = true;
            announceSeat(0, 1);
            raisedColumn = -1;
            countHand(1);
            return;
        }

        drawFrame();
        int index = 0;
        chowChoiceColumns[1] = chowChoiceColumns[2] = chowChoiceColumns[0] = -1;

        if (chowStart < lastTile) {
            for (temp = chowStart; temp < lastTile; temp++) {
                chowChoiceColumns[index++] = temp;
            }
        }
        if (lastTile == chowEnd - 2) {
            chowChoiceColumns[index] = chowEnd;
        }

        // 找到第一个空位
        temp = 0;
        // Setting index to 24 ends the loop at the first slot whose state is 0. If there is none,
        // concealedStart stays 0.
        for (index = 0; index < 24; index++) {
            if (tileStates[1][index] == 0) {
                temp = index;
                index = 24;
            }
        }
        concealedStart = temp;

        int targetType[] = new int[3];
        targetType[0] = -1;
        targetType[1] = -1;
        targetType[2] = -1;

        for (index = 0; index < 3; index++) {
            if (chowChoiceColumns[index] > 0) {
                if (chowChoiceColumns[index] < lastTile)
                    targetType[index] = chowChoiceColumns[index];
                else if (chowChoiceColumns[index] - 1 == lastTile)
                    targetType[index] = lastTile - 1;
                else
                    targetType[index] = lastTile;
            }
        }

        // 显示吃牌的选择框
        chowSelector.setSelection(targetType[0], targetType[1], targetType[2]);
        choosingMeld = true;

        raisedColumn = -1;
        // 把牌值换成相对于空位的手牌位置
        for (index = 0; index < 3; index++) {
            if (chowChoiceColumns[index] >= 0) {
                for (int selected = 0; selected < 24; selected++) {
                    if (tileStates[1][selected] == 0)
                        if (handTiles[1][selected] == chowChoiceColumns[index])
                            chowChoiceColumns[index] = selected - temp;
                }
            }
        }
    }

    protected final void declareKong() {
        currentSeat = 1;
        claimed = true;

        announceSeat(2, 1);

        // && binds tighter than ||. This reads as (!drawnKongOffered && claimingSeat == 1) ||
        // (drawnKongOffered && drawnKongType == 2).
        if (!drawnKongOffered && claimingSeat == 1 || drawnKongOffered && drawnKongType == 2) {
            placeTile(1, (byte) 2, drawnKongOffered);
        } else if (!handKongOffered) {
            placeTile(1, (byte) 3, true);
        } else {
            // 杠：有多种选择时先让玩家选
            if (kongChoiceColumns[1] != -1) {
                showKongButton = false; // 杠
                showHuButton = false;
                showPongButton = false; // 碰
                showChowButton = false; // 吃
                int temp = 0;
                for (int index = 0; index < 24; index++) {
                    if (tileStates[1][index] == 0) {
                        concealedStart = index;
                        temp = index;
                        index = 24;
                    }
                }
                choosingMeld = true;
                raisedColumn = -1;
                for (int c = 0; c < 4; c++) {
                    if (kongChoiceColumns[c] >= 0) {
                        for (int index = 0; index < 24; index++) {
                            if (tileStates[1][index] == 0)
                                if (handTiles[1][index] == kongChoiceColumns[c])
                                {
                                    kongChoiceColumns[c] = index - temp;
                                    index = 25;
                                }
                        }
                    }
                }
                return;
            } else {
                rebuildHand(1, (byte) 3, true, kongChoiceColumns[0]); // 杠
                handKongOffered = false;
            }
        }

        sortHand(1);
        drawSeatTiles(1);
        drawnKongOffered = false;
        showPassButton = false;
        showKongButton = false; // 杠
        showHuButton = false;
        showPongButton = false; // 碰
        showChowButton = false; // 吃
        this.showDrawButton = false;
        checkClaims();
        discardPending = false;
        drawFrame();

        unsafeSleep(300);

        announceSeat(4, 1);
        // After the meld a replacement tile is drawn. It is checked in the same order as in
        // advanceTurn: win, then drawnKongType, then kong.
        drawnKongType = takeTile(1, true);

        dealComplete = false;

        if (checkWinningHand(currentSeat, true, false)) {
            checkWinningHand(currentSeat, true, true);
            handFinished = true;
            winType = 1;
            setGameState(0);
            drawWinningHand(1);
            payingSeat = 0;
            drawFrame();
            announceSeat(6, currentSeat);
            unsafeSleep(500);
            scorePending = true;
            kongReplacementWin = true;
        } else if (drawnKongType > 0) {
            showKongButton = true; // 杠
            drawnKongOffered = true; // 杠
            drawSeatTiles(1);
            checkClaims();
            drawFrame();
        } else if (canDeclareKong(1)) {
            showKongButton = true; // 杠
            handKongOffered = true;
            drawSeatTiles(1);
            checkClaims();
            drawFrame();
        } else {
            drawSeatTiles(1);
            this.showDrawButton = false;
            checkClaims();
            drawFrame();

            unsafeSleep(300);

            choosingMeld = false;
            awaitingDiscard = true;
            announceSeat(0, 1);
            raisedColumn = -1;
            checkKong(1, false);
        }
    }

    protected final void endTurn() {
        // Does nothing unless drawnKongOffered, selfDrawWinOffered or handKongOffered is set. Both drawnKongOffered and selfDrawWinOffered
        // are cleared here.
        if (drawnKongOffered || selfDrawWinOffered) {
            drawSeatTiles(1);
            showPassButton = false;
            this.showDrawButton = false;
            showKongButton = false; // 杠
            showHuButton = false;
            showPongButton = false; // 碰
            showChowButton = false; // 吃
            selfDrawWinOffered = false;
            drawnKongOffered = false;
            choosingMeld = false;
            checkClaims();
            drawFrame();
            unsafeSleep(300);

            awaitingDiscard = true;

            announceSeat(0, 1);
            raisedColumn = -1;
            checkKong(1, false);
            discardTimerTicks = 0;
            startTimer(0);
        } else if (handKongOffered) {
            awaitingDiscard = true;
            showPassButton = false;
            this.showDrawButton = false;
            showKongButton = false; // 杠
            showHuButton = false;
            showPongButton = false; // 碰
            showChowButton = false; // 吃
            raisedColumn = -1;
            this.showDrawButton = false;
            handKongOffered = false;
            checkClaims();
            drawFrame();
            unsafeSleep(300);
            announceSeat(0, 1);
            checkKong(1, false);
            discardTimerTicks = 0;
            startTimer(0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bufferBitmap, 0.0F, 0.0F, paint);

        // 居中并排画三张图
        if (diceRolling) {
            int left = (viewWidth - diceBitmaps[0].getWidth() * 3) / 2;
            int top = (viewHeight - diceBitmaps[0].getHeight()) / 2;
            for (int die = 0; die < 3; die++) {
                canvas.drawBitmap(diceBitmaps[diceValues[die]], left, top, paint);
                left += diceBitmaps[0].getWidth();
            }
            return;
        }

        // 以 announceX, announceY 为中心画一次
        if (announcePending) {
            int left = announceX - actionBitmaps[announcedAction].getWidth() / 2;
            int top = announceY - actionBitmaps[announcedAction].getHeight() / 2;
            canvas.drawBitmap(actionBitmaps[announcedAction], left, top, paint);
            announcePending = false;
        }

        // 弃牌
        if (lastTile >= 0 && discardPending) {
            // srcRect is the source cell in tileSheet and dstRect is the destination. Example:
            // tile 3 is read from x 78..104.
            int drawLeft = lastTile * TILE_WIDTH;
            Rect srcRect = new Rect(drawLeft, 0, drawLeft + TILE_WIDTH,
                    TILE_HEIGHT);
            Rect dstRect = new Rect(cursorX, cursorY, cursorX + TILE_WIDTH,
                    cursorY + TILE_HEIGHT);
            canvas.drawBitmap(tileSheet, srcRect, dstRect, paint);
        }

        if (!handFinished) {
            // Example: wallBackIndex 100 and drawIndex 20 give 11.
            drawNumber(canvas, wallBackIndex - drawIndex - 70 + 1, wallCountX, wallCountY);
        }

        // 在手牌上方画出选中的牌
        if (awaitingDiscard && raisedColumn >= 0) {
            // Counts the leading slots whose state is nonzero, up to 20. Adding raisedColumn turns
            // the on-screen column into an index into handTiles.
            int slot = 0;
            for (int index = 0; index < 20; index++) {
                if (tileStates[1][index] != 0)
                    slot++;
                else
                    break;
            }
            slot += raisedColumn;
            int tileX = HAND_X + claimOffset + raisedColumn * TILE_WIDTH;
            int tileY = HAND_TOP - TILE_HEIGHT - margin;
            if (!dealComplete) {
                // Reads the next slot, so slot + 1 must stay inside tileStates[1]. A
                // state of 4 shifts the raised tile by TILE_WIDTH / 4, which is 6 px with integer
                // division.
                if (tileStates[1][slot + 1] == 4)
                    tileX += TILE_WIDTH / 4;
            }
            // Centres pickerBitmap on the tile cell, offset by half the size difference on each axis.
            canvas.drawBitmap(pickerBitmap, tileX
                    - (pickerBitmap.getWidth() - TILE_WIDTH) / 2, tileY
                    - (pickerBitmap.getHeight() - TILE_HEIGHT) / 2, paint);

            int drawLeft = (handTiles[1][slot] * TILE_WIDTH);
            Rect srcRect = new Rect(drawLeft, 0, drawLeft + TILE_WIDTH,
                    TILE_HEIGHT);
            Rect dstRect = new Rect(tileX, tileY, tileX + TILE_WIDTH, tileY
                    + TILE_HEIGHT);
            canvas.drawBitmap(tileSheet, srcRect, dstRect, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (actionPanel != null && actionPanel.active) {
            actionPanel.onTouch(event);
        } else if (chowSelector != null && chowSelector.redrawPending) {
            // 吃 的选择框
            chowSelector.onTouch(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTouch(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!handFinished && awaitingDiscard) {
                        if (y >= HAND_TOP && y <= HAND_TOP + TILE_HEIGHT) {
                            int col = columnAt(x
                                    - (HAND_X + claimOffset));
                            // raisedColumn changes only when the finger enters a different column,
                            // so a drag does not redraw on every move event.
                            if (col >= 0 && col != raisedColumn
                                    && handSize > col) {
                                raisedColumn = col;
                                drawSeatTiles(1);
                                drawFrame();
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!handFinished && humanTurn) {
                        if (awaitingDiscard && y >= HAND_TOP && y <= HAND_TOP + TILE_HEIGHT) {
                            onTouch(x, y);
                            // 再点一次所在牌的中心
                            onTouch(columnAt(x
                                    - (HAND_X + claimOffset))
                                    * TILE_WIDTH
                                    + HAND_X + claimOffset + TILE_WIDTH / 2, HAND_TOP
                                    + TILE_HEIGHT / 2);
                            break;
                        }
                        raisedColumn = -1;
                        drawFrame();
                    }
                    break;
                default:
                    break;
            }

        }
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
