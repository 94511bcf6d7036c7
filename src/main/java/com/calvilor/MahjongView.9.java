package com.calvilor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MahjongView extends SurfaceView implements SurfaceHolder.Callback { 

	public static int boardWidth = 240;
	public static int boardHeight = 270;
	public static int boardHeight2 = 250;
	public static int HAND_GAP = 20; 
	public static int smallTileWidth = 18;
	public static int smallTileHeight = 25;
	public static int tileWidth = 26;
	public static int tileHeight = 36;
	public static int rowCount = 13;
	public static int columnCount = 9;
	public static int margin = 8;
	public static int discardX = 440;
	public static int discardY = 38;
	public static int handX = 122;
	public static int handY = 10;
	private Bitmap overlayBitmap;
	private Bitmap[] buttonBitmaps;
	private int viewWidth;
	private int viewHeight;
	private int digitWidth;
	private int digitHeight;
	private int pendingTile;
	private int roundCount;
	private boolean initialized;
	boolean activate;
	private int selectedIndex;
	/** is on player's turn to discard a tile */
	boolean canDiscard;
	int dealer;
	/** which player's turn now */
	int drawer;
	private int chosenTile;
	int peer;
	int lastDrawTile;
	private MahjongParadise game;
	TileSelector tileSelector;
	TileSelectionOverlay actionPanel;
	SoundPlayer soundPlayer;
	private Bitmap backBitmap;
	private Bitmap frameBitmap;
	private Bitmap bufferBitmap;
	private Bitmap boardBitmap;
	private Bitmap smallTileSheet;
	private Bitmap[] diceBitmaps;
	private Bitmap panelBitmap;
	private Bitmap hintBitmap;
	private Bitmap[] digitBitmaps;
	private Bitmap[] dragonBitmaps;
	private Bitmap buttonBitmap;
	private Bitmap menuBitmap;
	private Bitmap dialogBitmap;
	private Bitmap endBitmap;
	private Bitmap huBitmap;
	private Bitmap bannerBitmap;
	private Bitmap cursorBitmap;
	private Bitmap numberBitmap;
	boolean needsRedraw;
	private int[] actionFlags;
	private byte[][] meldTiles;
	private int claimDecision;
	private int chowBase;
	private int wallPointer;
	private int[] chowCounts;
	boolean chowPending;
	private int[] scoreParts;
	boolean roundEnded;
	private byte[][] groupTypes;
	/** hand tiles have been sorted */
	boolean dealComplete;
	boolean animating;
	private int[] fanPoints;
	private int difficulty;
	private int scoreUnit;
	/** all 136 tiles */
	byte[] wall;
	/** tile values of both players' hands */
	byte[][] playerTiles;
	/** state of each hand slot of both players */
	byte[][] tileStates;
	int[] tileCounts;
	boolean canRon;
	boolean handOver;
	boolean selecting;
	private int calledSeat;
	boolean canKong2;
	boolean canPong2;
	boolean canChow;
	private boolean canKong;
	boolean busy;
	boolean canSelfPick;
	boolean canHu;
	private int[] scoreTable;
	private int[] tileCounts2;
	private int[] handCounts;
	int handSize;
	int pickedTile;
	private int gap;
	int eatTimer;
	int pointerStep;
	int[] chowTiles;
	private int[] optionTiles;
	boolean dragging;
	boolean rolling;
	private boolean hintShown;
	int roundIndex;
	private int dealerStreak;
	private int roundX;
	private int roundY;
	private int scoreX;
	private int scoreY;
	private int panelX;
	private int panelY;
	public Bitmap tileSheet;
	public Rect bounds;
	int selectedColumn;
	boolean touchDown;
	boolean dragged;
	private int gameState = 1;
	protected int state = 1;
	private final Paint paint = new Paint();
	private int dealerCounter = 0;
	/** points of both players */
	private int[] pointsLeft = {1000, 1000};
	private boolean buttonPressed = false;
	Rect discardTilesRect = new Rect();
	private Rect buttonRect = new Rect();
	private Rect discardBoard = new Rect();
	private Rect loseButtonRect = new Rect();
	private boolean[] timerRunning = new boolean[5];
	boolean paused;
	private boolean gameOver;
	private int handsPlayed;
	final Handler handler;
	final Runnable refreshTask;
	final Runnable resumeTask;
	final Runnable tickTask;
	public int touchStartX;
	public int touchStartY;
	public int touchX;
	public int touchY;
	public int dragX;
	public int dragY;
	public int resultCode;

	/**
	 * find the hand slot under an x coordinate; the last slot sits a quarter tile apart
	 * @param xCoord x coordinate
	 * @return slot index, or -1 if there is none
	 */
	private int columnAt(int xCoord) {
		// The hand is drawn with a quarter-tile gap before the last slot. With tileWidth 26 and
		// handSize 14, lastSlotX is 26*13+6 = 344 and endX is 370.
		int lastSlotX = tileWidth * (handSize - 1) + tileWidth / 4;
		int endX = tileWidth + lastSlotX;
		int recIndex = -1;
		if (xCoord<0||xCoord>endX) {
			return recIndex;
		}
		recIndex = xCoord/tileWidth;
		// Before the hand is sorted, any x from lastSlotX to endX maps to the last slot, so the
		// gap counts as part of it. After sorting, an index past the hand gives -1.
		if (!dealComplete&&xCoord>=lastSlotX&&xCoord<=endX){
			recIndex = handSize-1;
		}else if (dealComplete&&recIndex>=handSize) {
			recIndex = -1;
		}
		return recIndex;
	}

	/**
	 * Sorts one seat's 24 slots in place. Slots in states other than 0 and 4 keep their order at
	 * the front. Free slots (state 0) follow, ascending by value. The rest are padded with state 4
	 * and value -1. Sets dealComplete.
	 */
	final void sortHand(int j1) {
		byte abyte0[] = new byte[24];
		byte abyte1[] = new byte[24];
		// keep the tiles in other states first, in their order,
		// then append the free tiles sorted by value
		int l1 = 0;
		for (int i2 = 0; i2 < 24; i2++) {
			abyte1[i2] = 4;
			abyte0[i2] = -1;
			if (tileStates[j1][i2] == 0 || tileStates[j1][i2] == 4) {
				continue;
			}
			abyte1[l1] = tileStates[j1][i2];
			abyte0[l1] = playerTiles[j1][i2];
			l1++;
		}

		byte j2;
		do {
			int k1 = 0;
			// 100 marks "no free tile left", so tile values must stay below 100.
			j2 = 100;
			for (int i2 = 0; i2 < 24; i2++) {
				if (tileStates[j1][i2] != 0) {
					continue;
				}
				byte k2 = playerTiles[j1][i2];
				// The strict comparison takes the lowest index among equal values, so equal tiles
				// keep their order.
				if (k2 < j2) {
					k1 = i2;
					j2 = k2;
				}
			}

			if (j2 < 100) {
				abyte1[l1] = tileStates[j1][k1];
				abyte0[l1] = playerTiles[j1][k1];
				// Marks the chosen slot so the next pass skips it. The copy below overwrites this
				// marker.
				tileStates[j1][k1] = 4;
				l1++;
			}
		} while (j2 < 100);
		for (l1 = 0; l1 < 24; l1++) {
			tileStates[j1][l1] = abyte1[l1];
			playerTiles[j1][l1] = abyte0[l1];
		}

		dealComplete = true;
	}

	final void discardSeat(int playerID) {
		drawPlayerTiles(playerID, false, false, false, -1, -1);
	}

	private void pickUpSeat(int playerID) {
		drawPlayerTiles(playerID, true, false, false, -1, -1);
	}

	/**
	 * An interrupt ends the sleep early. The exception is swallowed, and the thread's interrupt
	 * status is left cleared.
	 */
	static void unsafeSleep(int i1) {
		try {
			Thread.sleep(i1);
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns true while fewer than 5 rounds have been played. At the fifth, it draws the end
	 * screen, credits coins and returns false, so advanceRound stops.
	 */
	private boolean showRoundResult() {
		if (roundIndex<5) {
			game.convertState(roundIndex,dealerStreak);
			for (int i=0; i<3; i++) {
				buttonBitmaps[i] = game.illegalSlots[i];
			}
			return true;
		} else {
			gameOver = true;
			int k2 = game.loadIntPref(MahjongParadise.KEY_GOLD_COIN, 0);
			// Integer division truncates toward zero. 2500 points gives 3 coins, -500 gives 1, and
			// -1500 gives 0.
			int reward = pointsLeft[1]/1000+1;
			game.savePrefInt(MahjongParadise.KEY_GOLD_COIN,k2 + reward);

			Canvas canvas = new Canvas(bufferBitmap);
			canvas.drawBitmap(backBitmap, 0, 0, paint);
			canvas.drawARGB(128, 0, 0, 0);
			int i1 = (MahjongParadise.screenWidth - cursorBitmap.getWidth()) / 2;
			int j1 = (MahjongParadise.screenHeight - cursorBitmap.getHeight()) / 2;
			canvas.drawBitmap(cursorBitmap, i1, j1, paint);
			// Offsets are laid out for a 320x480 screen and scaled by the tighter axis. On 640x960
			// the scale is 2, so the number sits 320 right and 484 down from the image corner.
			double scale = Math.min(MahjongParadise.screenWidth/320.0, MahjongParadise.screenHeight/480.0);
			drawNumber(canvas, reward, i1 + (int) (160.0*scale), j1 + (int) (scale*242.0));
			canvas.drawBitmap(overlayBitmap, loseButtonRect.left, loseButtonRect.top, paint);
			drawFrame();
			buttonPressed = true;
			return false;
		}
	}

	final void drawTurnTiles() {
		// Each call starts from a fresh mutable copy of the background, so anything drawn on the
		// buffer before is dropped.
		bufferBitmap = backBitmap.copy(Bitmap.Config.RGB_565, true);
		// draw numbers to indicate round# and dealer streak#
		Canvas canvas = new Canvas(bufferBitmap);
		drawNumber(canvas, roundIndex + 1, roundX, roundY);
		drawNumber(canvas, dealerStreak + 1, roundX + digitWidth * 2, roundY);
		int xCoord = roundX + digitWidth - digitWidth / 2;
		int yCoord = roundY - digitHeight / 2;
		canvas.drawBitmap(menuBitmap, xCoord, yCoord, paint);
	}

	/**
	 * The dealer alternates between seats 0 and 1. After both have dealt, roundCount advances and
	 * pendingTile toggles between 0 and 1. Each new hand starts a dice-roll thread.
	 */
	private boolean advanceRound() {
		if (activate) {
			if (!showRoundResult())
				return false;
			handsPlayed++;
			game.nextHand();
			canRon = false;
			dealer++;
			if (dealer >= 2) {
				roundCount++;
				pendingTile++;
				if (pendingTile >= 2) {
					pendingTile = 0;
				}
				dealer = 0;
			}
			drawer = dealer;
			peer = -1;
			startThread();
		}
		return true;
	}

	final void checkClaims() {
		// && binds tighter than ||. This runs for player 1 drawing outside a discard, or during a
		// discard when claimDecision is 1.
		if (!canDiscard&& drawer==1||canDiscard&&claimDecision==1) {
			// While busy is set, a kong or self-pick option suppresses hu.
			if (busy&&canKong2&&canHu) {
				canHu = false;
			}
			if (busy&&canSelfPick&&canHu) {
				canHu = false;
			}

			// With no choice except self-pick, the pick is taken without showing the panel.
			if (!canKong2&&!canPong2&&!canChow&&!canKong&&!busy&&!canHu) {
				if (canSelfPick) {
					autoSelfPick();
				}
			} else {
				// At most one countdown starts, with hu taking precedence. stopActiveTimer relies
				// on this.
				if (canHu) {
					eatTimer = 0;
					startTimer(1);
				} else if(canSelfPick){
					pointerStep = 0;
					startTimer(2);
				}
				drawFrame();
				actionPanel.setActive(true);
				actionPanel.showTiles(busy, canChow, canPong2, canKong2, canHu, canSelfPick); 
			}
		}
	}

	private void drawHuDialog() {
		drawOverlay(huBitmap);
	}

	private void drawScoreDialog()
	{
		Canvas canvas = new Canvas(bufferBitmap);
		canvas.drawBitmap(backBitmap, 0, 0, paint);
		canvas.drawARGB(128, 0, 0, 0);
		int x = (MahjongParadise.screenWidth - numberBitmap.getWidth()) / 2;
		int y = (MahjongParadise.screenHeight - numberBitmap.getHeight()) / 2;
		canvas.drawBitmap(numberBitmap, x, y, paint);
		double scale = Math.min(MahjongParadise.screenWidth/320.0, MahjongParadise.screenHeight/480.0);
		drawNumber(canvas, pointsLeft[1], x + (int) (130.0*scale), y + (int) (scale*105.0));
		canvas.drawBitmap(overlayBitmap, loseButtonRect.left, loseButtonRect.top, paint);
	}

	private int peekTile() {
		return takeTile(1, true);
	}

	final void refreshSeats() {
		discardSeat(0);
		discardSeat(1);
	}

	private void startThread() {
		new Thread(new DiceRollTask(this)).start();
	}

	public final void stopActiveTimer() {
		// Stops only one countdown, checking timer 1 before timer 2, and resets that timer's
		// counter.
		if (timerRunning[1]) {
			stopTimer(1);
			eatTimer = 0;
		} else if (timerRunning[2]) {
			stopTimer(2);
			pointerStep = 0;
		}
	}

	public final void setGameState(int newState) {
		int oldState = gameState;
		gameState = newState;
		// Only a change into state 2 starts play. Setting 2 again while already in 2 does nothing.
		if (oldState != 2 & newState == 2) {
			startPlaying();
		}
	}

	public final void setGame(MahjongParadise paradise) {
		game = paradise;
		for (int i = 0; i < 2; i++) {
			// Missing preferences default to 2000 points.
			pointsLeft[i] = game.loadIntPref(MahjongParadise.KEY_POINTS + i, 2000);
		}
		roundIndex = game.loadIntPref(MahjongParadise.KEY_ROUND, 0);
		dealerStreak = game.loadIntPref(MahjongParadise.KEY_STREAK, 0);
		// start over when the saved points went below zero
		if (pointsLeft[1] < 0) {
			game.savePrefInt(MahjongParadise.KEY_ROUND, 0);
			game.savePrefInt(MahjongParadise.KEY_STREAK, 0);
			for (int i = 0; i < 2; i++) {
				game.savePrefInt(MahjongParadise.KEY_POINTS + i, 2000);
				pointsLeft[i] = 2000;
			}
			roundIndex = 0;
			dealerStreak = 0;
			return;
		}
	}

	/**
	 * Needs setGame first, because every bitmap and the round counters come from game. Ends by
	 * starting the first dice roll.
	 */
	public final void init() {
		setFocusable(true);
		getContext().getResources();
		backBitmap = game.backBitmap;
		frameBitmap = game.frameBitmap;
		buttonBitmap = game.buttonBitmap;
		boardBitmap = game.boardBitmap;
		bufferBitmap = game.bufferBitmap;
		dialogBitmap = game.dialogBitmap;
		endBitmap = game.endBitmap;
		huBitmap = game.huBitmap;
		bannerBitmap = game.bannerBitmap;
		cursorBitmap = game.cursorBitmap;
		numberBitmap = game.numberBitmap;
		overlayBitmap = game.overlayBitmap;
		viewWidth = backBitmap.getWidth();
		viewHeight = backBitmap.getHeight();
		tileSheet = game.tileSheet;
		smallTileSheet = game.smallTileSheet;
		diceBitmaps = new Bitmap[6];
		for (int i = 0; i < 6; i++) {
			diceBitmaps[i] = game.diceBitmaps[i];
		}
		panelBitmap = game.panelBitmap;
		hintBitmap = game.hintBitmap;
		digitBitmaps = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			digitBitmaps[i] = game.digitBitmaps[i];
		}
		menuBitmap = game.menuBitmap;
		digitWidth = digitBitmaps[0].getWidth();
		digitHeight = digitBitmaps[0].getHeight();
		dragonBitmaps = new Bitmap[7];
		for (int i = 0; i < 7; i++) {
			dragonBitmaps[i] = game.dragonBitmaps[i];
		}
		buttonBitmaps = new Bitmap[3];
		dealerCounter = dealerStreak;
		game.convertState(roundIndex, dealerStreak);
		for (int i = 0; i < 3; i++) {
			buttonBitmaps[i] = game.illegalSlots[i];
		}
		soundPlayer = new SoundPlayer();
		soundPlayer.init(getContext());
		soundPlayer.addSound(1, com.calvilor_3.R.raw.eat);
		soundPlayer.addSound(2, com.calvilor_3.R.raw.discard);
		soundPlayer.addSound(3, com.calvilor_3.R.raw.pong);
		soundPlayer.addSound(4, com.calvilor_3.R.raw.hint);
		soundPlayer.addSound(5, com.calvilor_3.R.raw.hu);
		soundPlayer.addSound(6, com.calvilor_3.R.raw.self_pick);
		soundPlayer.addSound(7, com.calvilor_3.R.raw.gong);
		soundPlayer.addSound(8, com.calvilor_3.R.raw.dice);
		soundPlayer.addSound(9, com.calvilor_3.R.raw.end);
		soundPlayer.addSound(10, com.calvilor_3.R.raw.action);
		soundPlayer.addSound(11, com.calvilor_3.R.raw.win);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, 1));
		paint.setTextSize(16.0F);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		wall = new byte[136];
		playerTiles = new byte[2][24];
		tileStates = new byte[2][24];
		tileCounts = new int[36];
		scoreTable = new int[2];
		tileCounts2 = new int[9];
		handCounts = new int[36];
		actionFlags = new int[4];
		meldTiles = new byte[4][5];
		chowCounts = new int[3];
		scoreParts = new int[4];
		groupTypes = new byte[6][4];
		chowTiles = new int[3];
		optionTiles = new int[6];
		fanPoints = new int[100];
		initialized = true;
		canRon = false;
		calledSeat = 200;
		activate = true;
		handOver = false;
		needsRedraw = false;
		roundEnded = false;
		pendingTile = 0;
		drawer = 0;
		dealer = 0;
		roundCount = 0;
		wallPointer = 241;
		scoreUnit = 100;
		difficulty = 50;
		selectedIndex = 0;
		chosenTile = -1;
		dragging = false;
		hintShown = false;
		// Fan table by index: 0-14 give 88, 15-18 give 64, 19-20 give 48, 21-23 give 32, 24-30 and
		// 91 give 24, 31-36 give 16, 37-41 give 12, 42-51 give 8, 52-60 give 6, 61-70 give 2, and
		// the remaining indices up to 99 give 1.
		for (int i = 0; i < 100; i++) {
			if (i <= 14) {
				fanPoints[i] = 88;
			} else if (i <= 18) {
				fanPoints[i] = 64;
			} else if (i <= 20) {
				fanPoints[i] = 48;
			} else if (i <= 23) {
				fanPoints[i] = 32;
			} else if (i > 30 && i != 91) {
				if (i <= 36) {
					fanPoints[i] = 16;
				} else if (i <= 41) {
					fanPoints[i] = 12;
				} else if (i <= 51) {
					fanPoints[i] = 8;
				} else if (i <= 60) {
					fanPoints[i] = 6;
				} else if (i <= 70) {
					fanPoints[i] = 2;
				} else {
					fanPoints[i] = 1;
				}
			} else {
				fanPoints[i] = 24;
			}
		}
		discardBoard.set(0, 0, MahjongParadise.screenWidth, MahjongParadise.screenHeight / 2);
		int boardLeft = (viewWidth - boardBitmap.getWidth()) / 2;
		int boardTop = viewHeight / 2 + (viewHeight / 2 - boardBitmap.getHeight()) / 2;
		bounds = new Rect(boardLeft, boardTop, boardBitmap.getWidth() + boardLeft, boardBitmap.getHeight() + boardTop);
		scoreX = bounds.right - digitWidth * 3 / 2;
		scoreY = digitHeight;
		roundX = bounds.left + digitWidth * 3 / 2;
		roundY = digitHeight;
		// both tile sheets hold 37 tiles side by side
		smallTileWidth = smallTileSheet.getWidth() / 37;
		smallTileHeight = smallTileSheet.getHeight();
		tileWidth = tileSheet.getWidth() / 37;
		MahjongView.tileHeight = tileSheet.getHeight();
		discardX = (viewWidth - smallTileWidth * 14) / 2;
		discardY = viewHeight / 2 + margin + margin / 2;
		// Centers 14 tiles plus the quarter-tile gap that columnAt expects. A 480-wide view with
		// 26-wide tiles gives (480-364-6)/2 = 55.
		handX = (viewWidth - tileWidth * 14 - tileWidth / 4) / 2;
		handY = viewHeight - margin - MahjongView.tileHeight;
		int discardLeft = (viewWidth - smallTileWidth * 15) / 2;
		int discardTop = bounds.top + (bounds.height() - smallTileHeight * 3) / 2;
		// The discard area is 15 small tiles wide and 3 rows tall, centered in the board.
		discardTilesRect.set(discardLeft, discardTop, smallTileWidth * 15 + discardLeft, smallTileHeight * 3 + discardTop);
		panelX = (MahjongParadise.screenWidth - panelBitmap.getWidth()) / 2;
		panelY = MahjongParadise.screenHeight / 2 + (MahjongParadise.screenHeight / 2 - panelBitmap.getHeight()) / 2;
		int buttonLeft = (MahjongParadise.screenWidth - buttonBitmap.getWidth()) / 2;
		// Leaves a quarter of the button's height free below it.
		int buttonTop = MahjongParadise.screenHeight - buttonBitmap.getHeight() * 5 / 4;
		buttonRect.set(buttonLeft, buttonTop, buttonBitmap.getWidth() + buttonLeft, buttonBitmap.getHeight() + buttonTop);
		int okLeft = (MahjongParadise.screenWidth - overlayBitmap.getWidth()) / 2;
		// Centers the OK button on the dialog's bottom edge, half inside and half below.
		int okTop = (MahjongParadise.screenHeight - dialogBitmap.getHeight()) / 2 + dialogBitmap.getHeight() - overlayBitmap.getHeight() / 2;
		loseButtonRect = new Rect(okLeft, okTop, overlayBitmap.getWidth() + okLeft, overlayBitmap.getHeight() + okTop);
		// Scales with screen height. A 480-high screen gives 6.
		gap = MahjongParadise.screenHeight * 4 / 320;
		peer = -1;
		startThread();
	}

	protected final void applyPickup(int j1) {
		// chowCounts[j1] is an offset from chowBase into player 1's slots.
		int k1 = chowCounts[j1] + chowBase;
		byte tile = playerTiles[1][k1];
		if (tile > lastDrawTile) {
			loadSound(tile - 2, 1);
		} else {
			loadSound(tile, 1);
		}
		// A slot with value -1 is empty, as padded by sortHand. Such a pick does nothing further.
		if (tile >= 0) {
			sortHand(1);
			discardSeat(1);
			// All claim flags are cleared before checkClaims, so no earlier option is offered
			// again.
			canHu = false;
			canChow = false;
			busy = false;
			canPong2 = false;
			canKong2 = false;
			canSelfPick = false;
			checkClaims();
			selecting = false;
			drawFrame();
			chowPending = false;
			needsRedraw = true;
			beginTurn(0, 1);
			pickedTile = -1;
			playTurn(1, false);
		}
	}

	public final void createMenu() {
		tileSelector = new TileSelector();
		tileSelector.setGame(game);
		tileSelector.measure();
		tileSelector.setView(this);
		tileSelector.redrawPending = false;
	}

	public final void createActionPanel() {
		actionPanel = new TileSelectionOverlay();
		actionPanel.setGame(game);
		actionPanel.measure();
		actionPanel.setView(this);
		actionPanel.setActive(false);
	}

	public final int addBonusPoints() {
		// Changes only the in-memory balance.
		pointsLeft[1] += 500;
		return pointsLeft[1];
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
		// Work restarts through the handler's posted task rather than on the calling thread.
		handler.post(resumeTask);
	}
}
