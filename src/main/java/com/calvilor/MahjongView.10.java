package com.calvilor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

/**
 * Board view drawn on a SurfaceView. runComputerTurn plays one step of a two-seat game: seat 0
 * acts automatically, and seat 1 gets option flags.
 */
public class MahjongView extends SurfaceView implements SurfaceHolder.Callback {

	public static int boardWidth = 240;
	public static int boardHeight2 = 250;
	public static int HAND_GAP = 20;
	public static int tileWidth = 18;
	public static int tileHeight = 25;
	public static int TILE_LIMIT = 26;
	public static int TILE_HEIGHT = 36;
	public static int PLAYER_COUNT = 2;
	public static int columnCount = 9;
	public static int BottomGap = 8;
	public static int BOARD_HEIGHT = 440;
	public static int ButtonHeight = 38;
	static final Random random = new Random();

	boolean active;
	int currentSeat;
	private int chowCount;
	int lastDiscardIndex;
	int drawIndex;
	int currentTick;
	int cursorX;
	int cursorY;
	int lastTile;

	private MahjongParadise game;
	SoundPlayer soundPlayer;

	private boolean canKong;
	private boolean hasWait;
	/**
	 * Per seat; entries 1..3 are read, one for each of the three suits.
	 */
	private byte[][] groupTypes;
	private int claimedTileIndex;
	boolean animating;
	int claimCount;
	private int callType;
	boolean dealComplete;
	boolean claimed;
	boolean canDiscard2;
	boolean canPong;
	boolean needsRedraw;
	boolean canKong2;
	boolean canPong2;
	boolean canChow;
	boolean busy;
	boolean canSelfPick;
	private int[] actionFlags;
	/**
	 * Indexed by tile 0..33.
	 */
	private int[] tileCounts2;
	int handSize;
	int roundIndex;
	private int dirtyHeight;
	private int dirtyFlag;
	int mode;
	boolean dealing;
	boolean discardEnabled;
	private int gameState = 1;
	protected int state = 1;
	private boolean lockInput = false;
	private boolean pendingRestart = false;
	private boolean buttonVisible = false;

	Rect boardRect = new Rect();

	private AnimationLoop animator;
	public int infoLeft;
	SurfaceHolder surfaceHolder;

	public final void runComputerTurn() {
		if (gameState == 2) {
			int noClaim = 1;
			int drawAfterClaim = 1;

			// result is 0..9. Values 0-2 set dealing, 3-4 set discardEnabled, and anything else
			// clears both. A result of 0 also skips the mode change below.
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

			// Every break turn lands on animator.onTurnFinished(), so each exit path still reports
			// the end of the turn.
			turn: {
				if (canDiscard2) {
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
					// mode steps back toward 0 by one on each turn that gets here.
					if (mode > 0)
						mode--;
					if (lastTile >= 0) {
						if (lastDiscardIndex >= 0) {

							claimedTileIndex = -1;
							// action bits: 0x80 win, 0x40 kong, 0x20 pong, 0x10 chow
							actionFlags[0] = 0;
							actionFlags[1] = 0;
							actionFlags[currentSeat] = 0;

							if (checkWinningHand(currentSeat, false, false))
								actionFlags[currentSeat] |= 0x80;

							// A count of 4 sets both the kong and pong bits, so later tests of
							// 0x20 also pass for that hand.
							if (tileCounts2[lastTile] == 4) {
								actionFlags[currentSeat] |= 0x40;
								actionFlags[currentSeat] |= 0x20;
							} else if (tileCounts2[lastTile] == 3) {
								actionFlags[currentSeat] |= 0x20;
							}
							// Only tiles 7..33 belong to the three nine-tile suits (7..15, 16..24,
							// 25..33). Tiles 0..6 never get the chow bit. The first two and last
							// two tiles of each suit are tested apart so that neighbour reads stay
							// inside that suit.
							if (lastTile > 6) {
								if (lastTile == 7 || lastTile == 16 || lastTile == 25) {
									if (tileCounts2[lastTile + 1] > 0 && tileCounts2[lastTile + 2] > 0)
										actionFlags[currentSeat] |= 0x10;
								} else if (lastTile == 8 || lastTile == 17 || lastTile == 26) {
									if (tileCounts2[lastTile + 1] > 0
											&& (tileCounts2[lastTile - 1] > 0 || tileCounts2[lastTile + 2] > 0))
										actionFlags[currentSeat] |= 0x10;
								} else if (lastTile == 15 || lastTile == 24 || lastTile == 33) {
									if (tileCounts2[lastTile - 1] > 0 && tileCounts2[lastTile - 2] > 0)
										actionFlags[currentSeat] |= 0x10;
								} else if (lastTile == 14 || lastTile == 23 || lastTile == 32) {
									if (tileCounts2[lastTile - 1] > 0
											&& (tileCounts2[lastTile + 1] > 0 || tileCounts2[lastTile - 2] > 0))
										actionFlags[currentSeat] |= 0x10;
								} else if (tileCounts2[lastTile - 1] > 0
										&& (tileCounts2[lastTile + 1] > 0 || tileCounts2[lastTile - 2] > 0)) {
									actionFlags[currentSeat] |= 0x10;
								} else if (tileCounts2[lastTile + 1] > 0 && tileCounts2[lastTile + 2] > 0) {
									actionFlags[currentSeat] |= 0x10;
								}
							}
							// A win always records the seat in claimedTileIndex, but only a seat
							// other than 1 sets active and ends the hand in the next block. Seat
							// 1's win is handled in the claimedTileIndex == 1 branch.
							if (0x80 == (actionFlags[currentSeat] & 0x80)) {
								claimedTileIndex = currentSeat;
								if (currentSeat != 1)
								{
									active = true;
								}
							}
							int seatIndex = currentSeat;
							if (0x20 == (actionFlags[currentSeat] & 0x20))
								claimedTileIndex = currentSeat;
						}

						if (active) {
							checkWinningHand(currentSeat, false, true);
							chowCount = 1;
							callType = 2;
							updateState(4);
							updateState(0);
							pickUpSeat(currentSeat);
							drawFrame();
							opCommentate(3, currentSeat);
							lockInput = true;
							pendingRestart = false;
							break turn;
						}

						// Seat 1 does not decide here. Its option flags are set and canDiscard2 is
						// raised, so later calls take the mode branch at the top instead.
						if (claimedTileIndex == 1) {
							checkWinningShape(1, false);
							if (tileCounts2[lastTile] == 3) {
								canChow = true;
								canPong2 = true;
							} else if (tileCounts2[lastTile] == 2)
								canPong2 = true;
							if (0x10 == (actionFlags[1] & 0x10))
								canKong2 = true;
							if (0x80 == (actionFlags[1] & 0x80)) {
								checkWinningHand(currentSeat, false, true);
								busy = true;
							}
							canSelfPick = true;
							soundPlayer.playSound(4);
							animating = false;
							checkClaims();
							sleepQuietly(300);
							canDiscard2 = true;
							break turn;
						}

						if (claimedTileIndex == 0) {
							canPong = false;
							checkWinningShape(currentSeat, false);
							int commentId;
							if (tileCounts2[lastTile] == 3) {
								if (isHandComplete(currentSeat, (byte) 2, false)) {
									claimed = true;
									drawAfterClaim = 1;
									noClaim = 0;
									commentId = 2;
								} else if (canKong) {
									claimed = true;
									drawAfterClaim = 0;
									noClaim = 0;
									commentId = 5;
								} else if (hasWait && handSize > 4 && 0x10 == (actionFlags[currentSeat] & 0x10)
										&& tryChow(currentSeat)) {
									claimed = true;
									drawAfterClaim = 0;
									noClaim = 0;
									commentId = 1;
								} else {
									noClaim = 1;
									commentId = 0;
								}
							} else if (tileCounts2[lastTile] == 2) {
								int hasComplicatedHand;
								chowCheck: {
									if (handSize <= 4) {
										hasComplicatedHand = 0;
									} else {
										int seatIndex = currentSeat;
										// countUseCase is a private copy of the nine counts in the
										// claimed tile's suit, so the decrements in the
										// run-peeling scans below never change tileCounts2.
										int[] countUseCase = new int[9];
										int checksNeeded = 0;
										int pairShort = 0;
										hasWait = false;
										int actualTile;
										if (lastTile > 6) {
											int hasPair = 0;
											int hasSecondPair = 0;
											// Stops once a second pair is found. Only hasPair is
											// read afterwards, so one pair anywhere in the hand is
											// enough to skip the claim in a suit whose groupTypes
											// entry is 1.
											for (int k = 0; k <= 33 && hasSecondPair == 0; k++) {
												if (tileCounts2[k] == 2) {
													if (hasPair == 0) {
														hasPair = 1;
													} else {
														hasSecondPair = 1;
													}
												}
											}
											int startTile;
											if (lastTile <= 15) {
												if (groupTypes[seatIndex][1] == 1 && hasPair != 0) {
													hasComplicatedHand = 0;
													break chowCheck;
												}
												startTile = 7;
											} else if (lastTile <= 24) {
												if (groupTypes[seatIndex][2] == 1 && hasPair != 0) {
													hasComplicatedHand = 0;
													break chowCheck;
												}
												startTile = 16;
											} else {
												if (groupTypes[seatIndex][3] == 1 && hasPair != 0) {
													hasComplicatedHand = 0;
													break chowCheck;
												}
												startTile = 25;
											}

											actualTile = lastTile - startTile;
											for (int k = 0; k < 9; k++) {
												countUseCase[k] = tileCounts2[startTile + k];
											}

											// actualTile is the position 0..8 inside the suit. For
											// example, lastTile 19 gives startTile 16 and
											// actualTile 3. Cases 0, 1, 7 and 8 are edges where a
											// run can only extend one way. The default case covers
											// 2..6, so the actualTile-2 and actualTile+2 reads
											// stay inside countUseCase.
											switch (actualTile) {
											case 0: {
												if (countUseCase[1] == 0 || countUseCase[2] == 0) {
													hasComplicatedHand = 1;
												} else if (countUseCase[3] != 0 && countUseCase[3] != 2) {
													checksNeeded = 1;
													hasComplicatedHand = 0;
												} else if (countUseCase[1] < 2 || countUseCase[2] < 2) {
													checksNeeded = 1;
													hasComplicatedHand = 0;
												} else if (countUseCase[1] > 2 || countUseCase[2] > 2) {
													hasComplicatedHand = 1;
												} else if (countUseCase[3] == 2) {
													hasComplicatedHand = 1;
												} else {
													hasComplicatedHand = 0;
												}
												break;
											}
											case 1: {
												if (countUseCase[2] == 0 || countUseCase[0] == 0 && countUseCase[3] == 0) {
													hasComplicatedHand = 1;
												} else if (countUseCase[3] != 0 && countUseCase[3] != 2) {
													checksNeeded = 1;
													hasComplicatedHand = 0;
												} else if (countUseCase[0] < 2 || countUseCase[2] < 2) {
													checksNeeded = 1;
													hasComplicatedHand = 0;
												} else if (countUseCase[0] > 2 || countUseCase[2] > 2) {
													hasComplicatedHand = 1;
												} else if (countUseCase[3] == 2) {
													hasComplicatedHand = 1;
												} else {
													hasComplicatedHand = 0;
												}
												break;
											}
											case 7: {
												if (countUseCase[6] == 0 || countUseCase[8] == 0 && countUseCase[5] == 0) {
													hasComplicatedHand = 1;
												} else if (countUseCase[5] != 0 && countUseCase[5] != 2) {
													checksNeeded = 1;
													hasComplicatedHand = 0;
												} else if (countUseCase[6] < 2 || countUseCase[8] < 2) {
													checksNeeded = 1;
													hasComplicatedHand = 0;
												} else if (countUseCase[6] > 2 || countUseCase[8] > 2) {
													hasComplicatedHand = 1;
												} else if (countUseCase[5] == 2) {
													hasComplicatedHand = 1;
												} else {
													hasComplicatedHand = 0;
												}
												break;
											}
											case 8: {
												if (countUseCase[7] == 0 || countUseCase[6] == 0) {
													hasComplicatedHand = 1;
												} else if (countUseCase[5] != 0 && countUseCase[5] != 2) {
													checksNeeded = 1;
													hasComplicatedHand = 0;
												} else if (countUseCase[6] < 2 || countUseCase[7] < 2) {
													checksNeeded = 1;
													hasComplicatedHand = 0;
												} else if (countUseCase[6] > 2 || countUseCase[7] > 2) {
													hasComplicatedHand = 1;
												} else if (countUseCase[5] == 2) {
													hasComplicatedHand = 1;
												} else {
													hasComplicatedHand = 0;
												}
												break;
											}
											default: {
												if (countUseCase[actualTile - 1] == 0) {
													if (countUseCase[actualTile + 1] == 0 || countUseCase[actualTile + 2] == 0) {
														hasComplicatedHand = 1;
													} else if (countUseCase[actualTile + 1] < 2
															|| countUseCase[actualTile + 2] < 2) {
														checksNeeded = 1;
														hasComplicatedHand = 0;
													} else if (countUseCase[actualTile + 1] > 2
															|| countUseCase[actualTile + 2] > 2) {
														hasComplicatedHand = 1;
													} else if (actualTile < 6 && countUseCase[actualTile + 3] == 2) {
														hasComplicatedHand = 1;
													} else {
														hasComplicatedHand = 0;
													}
												} else if (countUseCase[actualTile + 1] == 0) {
													if (countUseCase[actualTile - 1] == 0 || countUseCase[actualTile - 2] == 0) {
														hasComplicatedHand = 1;
													} else if (countUseCase[actualTile - 1] < 2
															|| countUseCase[actualTile - 2] < 2) {
														checksNeeded = 1;
														hasComplicatedHand = 0;
													} else if (countUseCase[actualTile - 1] > 2
															|| countUseCase[actualTile - 2] > 2) {
														hasComplicatedHand = 1;
													} else if (actualTile > 3 && countUseCase[actualTile - 3] == 2) {
														hasComplicatedHand = 1;
													} else {
														hasComplicatedHand = 0;
													}
												} else if (countUseCase[actualTile - 1] < 2 || countUseCase[actualTile + 1] < 2) {
													checksNeeded = 1;
													hasComplicatedHand = 0;
												} else if (countUseCase[actualTile - 1] > 2
														|| countUseCase[actualTile + 1] > 2) {
													hasComplicatedHand = 1;
												} else {
													hasComplicatedHand = 0;
												}
												break;
											}
											}// switch

										} else {
											// Tiles 0..6 cannot form runs, so a pair of them is
											// always claimed here.
											hasComplicatedHand = 1;
											actualTile = 0;
										}

										// Scans outward from the claimed tile on each side,
										// peeling runs off singles in the copy. A side is stuck
										// when a lone tile cannot start a run. The claim is taken
										// when neither side is stuck, or when a pair came up
										// short, an isolated tile was found and at least one side
										// is free. Otherwise hasWait is set and the decision falls
										// to the chow test below.
										if (checksNeeded != 0) {
											int lowerStuck = 0;
											int isolatedFound;
											int upperStuck;
											if (actualTile <= 5) {
												upperStuck = 0;
												isolatedFound = 0;
												// k < 7 keeps k+2 inside the nine slots, and k == 6
												// guards the k+3 read. Setting k to 9 ends the scan.
												for (int k = actualTile + 1; k < 9 && upperStuck == 0; k++) {
													if (countUseCase[k] == 1) {
														if (k < 7 && countUseCase[k + 1] > 0 && countUseCase[k + 2] > 0) {
															countUseCase[k]--;
															countUseCase[k + 1]--;
															countUseCase[k + 2]--;
															if (k == 6 || countUseCase[k + 3] == 0) {
																if (countUseCase[k + 1] == 0) {
																	k += 2;
																	if (countUseCase[k] < 2) {
																		pairShort = 1;
																	}
																}
																k = 9;
															}
														} else if (k < 8) {
															if (countUseCase[k + 1] == 0 || countUseCase[k + 1] >= 2) {
																isolatedFound = 1;
															}
															upperStuck = 1;
														}
													} else if (countUseCase[k] >= 2) {
														k = 9;
													}
												}
											} else if (actualTile < 7 && countUseCase[actualTile + 1] > 0
													&& countUseCase[actualTile + 2] > 0
													&& (countUseCase[actualTile + 1] == 1 && countUseCase[actualTile + 2] == 1
															|| (countUseCase[actualTile + 1] == 1 || countUseCase[actualTile + 2] == 1)
																	&& (countUseCase[actualTile + 1] == 2
																			|| countUseCase[actualTile + 2] == 2))) {
												upperStuck = 1;
												isolatedFound = 0;
											} else {
												upperStuck = 0;
												isolatedFound = 0;
											}

											if (actualTile >= 3) {
												// Mirror of the upward scan: k >= 2 keeps k-2 valid,
												// k == 2 guards the k-3 read, and k = -1 ends the
												// loop.
												for (int k = actualTile - 1; k >= 0; k--) {
													if (lowerStuck != 0) {
														break;
													}
													if (countUseCase[k] == 1) {
														if (k >= 2 && countUseCase[k - 1] > 0 && countUseCase[k - 2] > 0) {
															countUseCase[k]--;
															countUseCase[k - 1]--;
															countUseCase[k - 2]--;
															if (k == 2 || countUseCase[k - 3] == 0) {
																if (countUseCase[k - 1] == 0 && countUseCase[k - 2] < 2) {
																	pairShort = 1;
																}
																k = -1;
															}
														} else if (k > 0) {
															if (countUseCase[k - 1] == 0 || countUseCase[k - 1] >= 2) {
																isolatedFound = 1;
															}
															lowerStuck = 1;
														}
													} else if (countUseCase[k] >= 2) {
														k = -1;
													}
												}
											} else if (actualTile >= 2 && countUseCase[actualTile - 1] > 0
													&& countUseCase[actualTile - 2] > 0
													&& (countUseCase[actualTile - 1] == 1 && countUseCase[actualTile - 2] == 1
															|| (countUseCase[actualTile - 1] == 1 || countUseCase[actualTile - 2] == 1)
																	&& (countUseCase[actualTile - 1] == 2
																			|| countUseCase[actualTile - 2] == 2))) {
												lowerStuck = 0;
												upperStuck = 1;
											} else {
												lowerStuck = 0;
											}
											if (upperStuck == 0 && lowerStuck == 0) {
												hasComplicatedHand = 1;
											} else if (pairShort != 0 && (upperStuck == 0 || lowerStuck == 0)
													&& isolatedFound != 0) {
												hasComplicatedHand = 1;
											} else {
												hasWait = true;
											}
										}

										if (hasComplicatedHand != 0) {
											rearrangeSeat(seatIndex);
										}
									}
								}
								if (hasComplicatedHand != 0) {
									claimed = true;
									drawAfterClaim = 0;
									noClaim = 0;
									commentId = 5;
								} else if (hasWait && handSize > 4 && 0x10 == (actionFlags[currentSeat] & 0x10)
										&& tryChow(currentSeat)) {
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
								opCommentate(commentId, currentSeat);
								sortHand(currentSeat);
								discardSeat(currentSeat);
								needsRedraw = false;
								dealing = false;
								sleepQuietly(200);

								drawFrame();
							}
						} else if (0x10 == (actionFlags[currentSeat] & 0x10)) {
							canPong = false;
							checkWinningShape(currentSeat, false);

							if (currentSeat == 1) {
								canKong2 = true;
								canDiscard2 = true;
								canSelfPick = true;
								animating = false;
								checkClaims();
								drawFrame();
								soundPlayer.playSound(4);
								break turn;
							}
							if (handSize > 4 && tryChow(currentSeat)) {
								opCommentate(1, currentSeat);
								sortHand(currentSeat);
								claimed = true;
								discardSeat(currentSeat);
								needsRedraw = false;
								dealing = false;
								sleepQuietly(200);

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
						// long as each draw completes another set (restoreBack). The loop stops at
						// once on a win.
						if (noClaim == 0) {
							if (drawAfterClaim != 0) {
								int won = 0;
								boolean restoreBack;
								do {
									claimCount = takeTile(currentSeat, false);
									dealComplete = false;

									if (checkWinningHand(currentSeat, true, false)) {

										checkWinningHand(currentSeat, true, true);
										callType = 1;
										active = true;
										updateState(0);
										pickUpSeat(currentSeat);
										chowCount = 1;
										drawFrame();
										opCommentate(6, currentSeat);
										sleepQuietly(500);
										won = 1;
										restoreBack = false;

									} else if (claimCount > 0) {
										if (claimCount == 1) {
											// A claimCount of 1 passes 3 to isHandComplete, and
											// any higher count passes 2. claimCount is then
											// cleared so the next pass starts from zero.
											restoreBack = isHandComplete(currentSeat, (byte) 3, true);
										} else {
											restoreBack = isHandComplete(currentSeat, (byte) 2, true);
										}
										if (restoreBack)
											opCommentate(2, currentSeat);
										else
											opCommentate(5, currentSeat);
										claimCount = 0;
									} else if (canDeclareKong(currentSeat)) {
										opCommentate(2, currentSeat);
										restoreBack = true;
									} else {
										restoreBack = false;
									}

									if (won == 0) {
										discardSeat(currentSeat);
										drawFrame();
										sleepQuietly(100);
									}
								} while (restoreBack);

								if (won != 0) {
									break turn;
								}

								// When currentTick is within 70 of drawIndex, no discard follows.
								// The round ends through game.onDrawGame(), input is locked and
								// the button is shown.
								if (currentTick - drawIndex < 70) {
									updateState(0);
									drawFrame();
									game.onDrawGame();
									drawOverlay(dirtyHeight, dirtyFlag);
									drawFrame();
									soundPlayer.playSound(9);
									sleepQuietly(200);

									active = true;
									callType = 0;

									lockInput = true;
									pendingRestart = false;
									buttonVisible = true;
									break turn;
								}
								sortHand(currentSeat);
								discardSeat(currentSeat);
								drawFrame();
								sleepQuietly(200);
							}
							discardTile(currentSeat);
							sortHand(currentSeat);
							discardSeat(currentSeat);
							drawFrame();
							// lastDiscardIndex must be set before currentSeat advances, since it
							// records who made this discard.
							lastDiscardIndex = currentSeat;
							currentSeat++;
							sleepQuietly(200);
							break turn;
						}

						discardSeat(4);
						needsRedraw = false;
						// Moves the discard cursor one tile, for example 18 px right with the
						// default tileWidth. At boardRect.right it wraps to boardRect.left and
						// drops one tileHeight (25).
						cursorX += tileWidth;
						if (cursorX >= boardRect.right) {
							cursorX = boardRect.left;
							cursorY += tileHeight;
						}
						drawFrame();
					}

					// noClaim starts at 1, so this also runs when lastTile is negative. Seat 0
					// draws and discards by itself, while the other seat only gets its options
					// enabled.
					if (noClaim != 0) {
						if (currentSeat == 0) {
							opCommentate(4, currentSeat);
							int won = 0;
							boolean nextPlayer = false;
							boolean restoreBack;
							do {
								claimCount = takeTile(currentSeat, true);
								dealComplete = false;

								if (checkWinningHand(currentSeat, true, false)) {
									checkWinningHand(currentSeat, true, true);

									active = true;
									callType = 1;

									updateState(0);
									pickUpSeat(currentSeat);
									chowCount = 1;
									drawFrame();
									opCommentate(6, currentSeat);
									sleepQuietly(500);
									lockInput = true;
									// pendingRestart carries whether an earlier pass of this loop
									// completed a set before the win.
									pendingRestart = nextPlayer;
									won = 1;
									restoreBack = false;
								} else if (claimCount > 0) {

									if (claimCount == 1) {
										restoreBack = isHandComplete(currentSeat, (byte) 3, true);
									} else {
										restoreBack = isHandComplete(currentSeat, (byte) 2, true);
									}
									claimCount = 0;
									if (restoreBack) {
										opCommentate(2, currentSeat);
										nextPlayer = true;
									} else {
										opCommentate(5, currentSeat);
									}

								} else if (canDeclareKong(currentSeat)) {
									opCommentate(2, currentSeat);
									restoreBack = true;
								} else {
									restoreBack = false;
								}
								if (won == 0) {
									discardSeat(currentSeat);
									drawFrame();
									sleepQuietly(100);
								}
							} while (restoreBack);

							if (won == 0) {
								if (currentTick - drawIndex < 70) {
									updateState(0);

									drawFrame();
									drawOverlay(dirtyHeight, dirtyFlag);
									drawFrame();
									soundPlayer.playSound(9);
									sleepQuietly(200);

									active = true;
									callType = 0;

									lockInput = true;
									pendingRestart = false;
									buttonVisible = true;
								} else {
									sortHand(currentSeat);
									discardSeat(currentSeat);
									drawFrame();
									sleepQuietly(200);
									discardTile(currentSeat);
									sortHand(currentSeat);
									discardSeat(currentSeat);
									drawFrame();
									lastDiscardIndex = currentSeat;
									currentSeat++;
								}
								sleepQuietly(200);
							}
						} else {
							canDiscard2 = true;
							canSelfPick = true;
							checkClaims();
							drawFrame();
							sleepQuietly(200);
						}
					}
				}
			}
			animator.onTurnFinished();
		}
	}

	// 通过锁画布，解锁的方式开启绘画
	public final void drawFrame() {
		// lockCanvas returns null while the surface is not ready. The frame is then skipped, and
		// unlockCanvasAndPost is called only for a canvas that was locked.
		Canvas canvas = surfaceHolder.lockCanvas();
		if (surfaceHolder != null && canvas != null) {
			synchronized (surfaceHolder) {
				onDraw(canvas);
			}
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
}
