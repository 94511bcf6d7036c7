package com.calvilor;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MahjongView extends SurfaceView implements SurfaceHolder.Callback {
 	public static int defaultSize = 240;
 	// Tile that is checked together with the concealed tiles when it is not excluded.
 	int pendingTile;
 	/**
 	 * Shared result flag. The suit checks report failure through it.
 	 */
 	private boolean groupFailed;
 	/**
 	 * Shared between the suit checks and recursive calls. At most one pair may be taken per group.
 	 */
 	private boolean pairTaken;
 	// Remainder of the tile count of each group (honors and three suits) modulo 3.
 	private int[] suitRemainders;
 	// Per player and group: 1 = only sets, 2 = sets and the pair.
 	private byte[][] suitStates;
 	private int meldCount;
 	/**
 	 * Each row holds one meld, with -1 after its last tile. At least six rows are needed, since
 	 * six rows are snapshotted during backtracking.
 	 */
 	private byte[][] meldTiles;
 	/**
 	 * Tile indices per player: 0..6 honors, 7..15, 16..24 and 25..33 the three suits.
 	 */
 	byte[][] handTiles;
 	byte[][] handTileStates;
 	boolean busy;
 	/**
 	 * Counts of one suit group at local indices 0..8, shared with recursive calls.
 	 */
 	private int[] handCounts2;
 	private int[] tileCounts;
 	protected int mode = 1;
 	/**
 	 * One flag per player, so player must be 0 or 1.
 	 */
 	boolean[] nearThirteenOrphans = new boolean[2];

 	// Tries to split the tile counts of one suit group into sets and at most one pair.
 	private boolean canFormPairSets(int groupStart, int groupEnd, boolean collectMelds, int groupOffset) {
 		boolean canBuild = false;
 		// Snapshots are local to each call, so the recursive call at the triplet fallback keeps
 		// its own copy and cannot overwrite the caller's. Only indices groupStart..groupEnd are
 		// used, so those must lie within 0..8.
 		int[] savedPerTileCounts = new int[9];
 		byte[][] savedMelds = new byte[4 + 2][4];
 		int savedMeldCount = 0;

 		// Counts are consumed greedily from the lowest tile, and the scan stops at the first
 		// failure. canBuild set to true marks that failure.
 		for (int tile=groupStart; tile<=groupEnd && !canBuild; tile++) {
 			if (handCounts2[tile]>0) {
 				// A single must start a run with the next two tiles. Otherwise the group fails,
 				// because no pair or triplet can use it.
 				if (handCounts2[tile]==1) {
 					if ((tile+2)<=groupEnd) {
 						if (handCounts2[tile+1]>0 && handCounts2[tile+2]>0) {
 							handCounts2[tile]--;
 							handCounts2[tile+1]--;
 							handCounts2[tile+2]--;

 							if (collectMelds) {
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 								meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 								meldTiles[meldCount][3] = (byte) -1;
 								meldCount++;
 							}
 						} else {
 							canBuild = true;
 						}
 					} else {
 						canBuild = true;
 					}
 				} else if (handCounts2[tile]==2) {
 					if ((tile+2)<=groupEnd) {
 						if (handCounts2[tile+1]>=2 && handCounts2[tile+2]>=2) {
 							// For 2,3,3 with no pair yet, take the pair so the two 3s become
 							// triplets. Two runs would leave 0,1,1, which cannot be completed.
 							// This is skipped when tile+3 holds a single, because that single
 							// needs a run from these tiles.
 							if (!pairTaken && handCounts2[tile+1]==3 && handCounts2[tile+2]==3 && ((tile+2)==groupEnd || handCounts2[tile+3]!=1)) {
 								handCounts2[tile]-=2;
 								pairTaken = true;

 								if (collectMelds) {
 									meldTiles[meldCount][0] = (byte) groupOffset;
 									meldTiles[meldCount][1] = (byte) groupOffset;
 									meldTiles[meldCount][2] = (byte) -1;
 									meldTiles[meldCount][3] = (byte) -1;
 									meldCount++;
 								}
 							} else if (!pairTaken && handCounts2[tile+1]==4 && handCounts2[tile+2]==4 && (tile+2)<groupEnd && handCounts2[tile+3]==4) {
 								handCounts2[tile] = 0;
 								pairTaken = true;

 								if (collectMelds) {
 									meldTiles[meldCount][0] = (byte) groupOffset;
 									meldTiles[meldCount][1] = (byte) groupOffset;
 									meldTiles[meldCount][2] = (byte) -1;
 									meldTiles[meldCount][3] = (byte) -1;
 									meldCount++;
 								}
 							} else {
 								handCounts2[tile]-=2;
 								handCounts2[tile+1]-=2;
 								handCounts2[tile+2]-=2;

 								if (collectMelds) {
 									for (int i=0; i<2; i++) {
 										meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 										meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 										meldTiles[meldCount][3] = (byte) -1;
 										meldCount++;
 									}
 								}
 							}
 						} else {
 							if (pairTaken) {
 								canBuild = true;
 							} else {
 								pairTaken = true;
 								handCounts2[tile]-=2;

 								if (collectMelds) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][2] = (byte) -1;
 									meldCount++;
 								}
 							}
 						}
 					} else {
 						if (pairTaken) {
 							canBuild = true;
 						} else {
 							pairTaken = true;
 							handCounts2[tile]-=2;

 							if (collectMelds) {
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][2] = (byte) -1;
 								meldCount++;
 							}
 						}
 					}
 				} else if (handCounts2[tile]==3) {
 					if (pairTaken) {
 						handCounts2[tile] = 0;

 						if (collectMelds) {
 							meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][3] = (byte) -1;
 							meldCount++;
 						}
 					} else {
 						if ((tile+2)<=groupEnd) {
 							if (handCounts2[tile+1]>0) {
 								if (handCounts2[tile+1]==2) {
 									// For 3,2,2,1, take a pair and one run, leaving 0,1,1,1 for a
 									// run. A triplet would leave 2,2,1, which fails.
 									if ((tile+3)<=groupEnd && handCounts2[tile+2]==2 && handCounts2[tile+3]==1) {
 										handCounts2[tile]-=3;
 										handCounts2[tile+1]--;
 										handCounts2[tile+2]--;
 										pairTaken = true;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = (byte) -1;
 											meldCount++;
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 											meldTiles[meldCount][3] = (byte) -1;
 											meldCount++;
 										}
 									} else {
 										handCounts2[tile]-=3;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][3] = (byte) -1;
 											meldCount++;
 										}
 									}
 								} else if (handCounts2[tile+1]>=3) {
 									// For 3,3,3 take three runs; they hold the same tiles as three
 									// triplets.
 									if (handCounts2[tile+2]>=3) {
 										handCounts2[tile]-=3;
 										handCounts2[tile+1]-=3;
 										handCounts2[tile+2]-=3;

 										if (collectMelds) {
 											for (int i=0; i<3; i++) {
 												meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 												meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 												meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 												meldTiles[meldCount][3] = (byte) -1;
 												meldCount++;
 											}
 										}
 									} else {
 										handCounts2[tile]-=3;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][3] = (byte) -1;
 											meldCount++;
 										}
 									}
 								} else if ((tile+2)==groupEnd) {
 									// For 3,1,1 at the end of the group: a pair plus one run uses
 									// every tile.
 									if (handCounts2[tile+2]==1) {
 										pairTaken = true;
 										handCounts2[tile]=0;
 										handCounts2[tile+1]=0;
 										handCounts2[tile+2]=0;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = (byte) -1;
 											meldTiles[meldCount][3] = (byte) -1;
 											meldCount++;
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 											meldTiles[meldCount][3] = (byte) -1;
 											meldCount++;
 										}
 									} else {
 										handCounts2[tile]-=3;

 										if (collectMelds) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][3] = (byte) -1;
 											meldCount++;
 										}
 									}
 								} else if (handCounts2[tile+2]>0) {
 									if (handCounts2[tile+3]>0) {
 										// Save counts and melds before trying a triplet on
 										// 3,1,x,y, so both choices can be tried. For example,
 										// 3,1,1,1 works as a triplet plus a run. If the rest
 										// fails, a pair is taken and the run starts at the tile
 										// instead.
 										for (int i=groupStart; i<=groupEnd; i++) {
 											savedPerTileCounts[i] = handCounts2[i];
 										}

 										handCounts2[tile]-=3;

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
 											meldTiles[meldCount][3] = (byte) -1;
 											meldCount++;
 										}

 										// The rest of the group is checked from tile+1 on the
 										// shared counts. On success those counts are already
 										// consumed, and the outer loop goes on from there.
 										if (!canFormPairSets(tile+1, groupEnd, collectMelds, groupOffset)) {
 											// Taking a triplet failed: restore and take a pair instead.
 											for (int i=groupStart; i<=groupEnd; i++) {
 												handCounts2[i] = savedPerTileCounts[i];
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
 												meldTiles[meldCount][2] = (byte) -1;
 												meldTiles[meldCount][3] = (byte) -1;
 												meldCount++;
 											}

 											handCounts2[tile]-=2;
 											pairTaken = true;

 											// If the pair route also fails, pairTaken is cleared
 											// and the whole group fails.
 											if (!canFormMeldsAfterPair(tile, groupEnd, collectMelds, groupOffset)) {
 												pairTaken = false;
 												canBuild = true;
 											}
 										}
 									}
 								} else {
 									canBuild = true;
 								}
 							} else {
 								handCounts2[tile]-=3;

 								if (collectMelds) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][3] = (byte) -1;
 									meldCount++;
 								}
 							}
 						} else {
 							handCounts2[tile]-=3;

 							if (collectMelds) {
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][3] = (byte) -1;
 								meldCount++;
 							}
 						}
 					}
 				} else if (handCounts2[tile]==4) {
 					if ((tile+2)<=groupEnd) {
 						// For 4,1,x: a triplet plus a run starting at this tile.
 						if (handCounts2[tile+1]==1 && handCounts2[tile+2]>0) {
 							handCounts2[tile] = 0;
 							handCounts2[tile+1]--;
 							handCounts2[tile+2]--;

 							if (collectMelds) {
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][3] = (byte) -1;
 								meldCount++;
 								meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 								meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 								meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 								meldTiles[meldCount][3] = (byte) -1;
 								meldCount++;
 							}
 						} else if (pairTaken) {
 							if (handCounts2[tile+1]>0 && handCounts2[tile+2]>0) {
 								if (handCounts2[tile+1]==4 && handCounts2[tile+2]==4) {
 									handCounts2[tile] = 0;
 									handCounts2[tile+1] = 0;
 									handCounts2[tile+2] = 0;

 									if (collectMelds) {
 										for (int i=0; i<4; i++) {
 											meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 											meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 											meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 											meldTiles[meldCount][3] = (byte) -1;
 											meldCount++;
 										}
 									}
 								} else {
 									handCounts2[tile] = 0;
 									handCounts2[tile+1]--;
 									handCounts2[tile+2]--;

 									if (collectMelds) {
 										meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][3] = (byte) -1;
 										meldCount++;
 										meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 										meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 										meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 										meldTiles[meldCount][3] = (byte) -1;
 										meldCount++;
 									}
 								}
 							} else {
 								canBuild = true;
 							}
 						} else if (handCounts2[tile+1]==4 && handCounts2[tile+2]==4) {
 							handCounts2[tile] = 0;
 							handCounts2[tile+1] = 0;
 							handCounts2[tile+2] = 0;

 							if (collectMelds) {
 								for (int i=0; i<4; i++) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 									meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 									meldTiles[meldCount][3] = (byte) -1;
 									meldCount++;
 								}
 							}
 						} else if (handCounts2[tile+1]>=2 && handCounts2[tile+2]>=2) {
 							// For 4,2,2 with no pair yet, try a pair plus two runs first, which
 							// leaves 0,0,0. If that fails, restore and take a triplet plus one
 							// run, which leaves 0,1,1.
 							for (int i=groupStart; i<=groupEnd; i++) {
 								savedPerTileCounts[i] = handCounts2[i];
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
 								meldTiles[meldCount][2] = (byte) 0;
 								meldTiles[meldCount][3] = (byte) -1;
 								meldCount++;

 								for (int i=0; i<2; i++) {
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 									meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 									meldTiles[meldCount][3] = (byte) -1;
 									meldCount++;
 								}
 							}

 							handCounts2[tile] = 0;
 							handCounts2[tile+1] -= 2;
 							handCounts2[tile+2] -= 2;
 							pairTaken = true;

 							if (!canFormMeldsAfterPair(tile+1, groupEnd, collectMelds, groupOffset)) {
 								// Pair plus two runs failed: restore and take a triplet plus one run instead.
 								for (int i=groupStart; i<=groupEnd; i++) {
 									handCounts2[i] = savedPerTileCounts[i];
 								}

 								// pairTaken was set for the first attempt and must be cleared,
 								// since the fallback takes no pair.
 								pairTaken = false;

 								handCounts2[tile] = 0;
 								handCounts2[tile+1]--;
 								handCounts2[tile+2]--;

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
 									meldTiles[meldCount][3] = (byte) -1;
 									meldCount++;
 									meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 									meldTiles[meldCount][1] = (byte) (groupOffset+tile+1);
 									meldTiles[meldCount][2] = (byte) (groupOffset+tile+2);
 									meldTiles[meldCount][3] = (byte) -1;
 									meldCount++;
 								}
 							}
 						} else {
 							canBuild = true;
 						}
 					} else {
 						handCounts2[tile]-=3;

 						if (collectMelds) {
 							meldTiles[meldCount][0] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][1] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][2] = (byte) (groupOffset+tile);
 							meldTiles[meldCount][3] = (byte) -1;
 							meldCount++;
 						}
 					}
 				}
 			}
 		}

 		// Returns true only when no branch marked a failure. handCounts2 and pairTaken are left
 		// modified.
 		return !canBuild;
 	}

 	// Checks whether the player's concealed tiles (plus the pending tile unless excluded) form a
 	// complete hand of sets and one pair; also marks hands close to thirteen orphans.
 	private boolean checkWinningHand(int player, boolean excludePendingTile, boolean collectMelds) {
 		boolean isWin = false;
 		pairTaken = false;
 		this.groupFailed = false;
 		nearThirteenOrphans[player] = false;
 		meldCount = 0;

 		// tileCounts needs at least 36 entries, and every tile index must be below 36.
 		for (int t=0; t<36; t++) {
 			tileCounts[t] = 0;
 		}

 		int suit3Count = 0;
 		int suit1Count = 0;
 		int honorCount = 0;
 		int suit2Count = 0;

 		// Only slots whose state is 0 are counted.
 		for (int slot=0; slot<24; slot++) {
 			if (handTileStates[player][slot]==0) {
 				byte tile = handTiles[player][slot];
 				tileCounts[tile] = tileCounts[tile]+1;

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

 		// A pending tile above 24 is counted in the third suit.
 		if (!excludePendingTile) {
 			tileCounts[pendingTile] = tileCounts[pendingTile]+1;

 			if (pendingTile<=6) {
 				honorCount++;
 			} else if (pendingTile<=15) {
 				suit1Count++;
 			} else if (pendingTile<=24) {
 				suit2Count++;
 			} else {
 				suit3Count++;
 			}
 		}

 		// Honors and terminals held once or twice.
 		int terminalPairs = 0;
 		int terminalSingles = 0;

 		for (int t=0; t<36; t++) {
 			int count = tileCounts[t];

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

 		// Indices 0..6 plus the first and last index of each suit make 13 kinds. Twelve singles
 		// plus one pair is 14 tiles covering all 13. Ten or more singles flags the hand as near.
 		if (terminalSingles>=10) {
 			nearThirteenOrphans[player] = true;

 			if (terminalSingles==12 && terminalPairs==1) {
 				// This returns before suitStates is reset and before any melds are recorded, so
 				// meldCount stays 0.
 				return true;
 			}
 		}

 		suitStates[player][0] = suitStates[player][1] = suitStates[player][2] = suitStates[player][3] = 0;
 		// Example: groups of 3, 6, 0 and 5 tiles give remainders 0, 0, 0, 2, so the pair must come
 		// from the third suit.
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

 		// If no group has remainder 2, there is no pair, so the hand cannot be complete.
 		if (!pairTaken) {
 			this.groupFailed = true;
 		}

 		// Keep the count verdict. The per-group checks still run so that suitStates gets filled
 		// even for a failing hand.
 		boolean handFailed = this.groupFailed;
 		pairTaken = false;
 		this.groupFailed = false;
 		int pairFound;

 		// Honors can only form pairs and triplets.
 		if (honorCount>0 && (suitRemainders[0]==0 || suitRemainders[0]==2)) {
 			for (int t=0; t<=6 && !this.groupFailed; t++) {
 				if (tileCounts[t]==1) {
 					this.groupFailed = true;
 				} else if (tileCounts[t]==2) {
 					if (pairTaken) {
 						this.groupFailed = true;
 					} else {
 						pairTaken = true;
 					}

 					// Honor melds are recorded whether or not collectMelds is set, so meldTiles
 					// needs room for them on every call.
 					meldTiles[meldCount][0] = (byte) t;
 					meldTiles[meldCount][1] = (byte) t;
 					meldTiles[meldCount][2] = (byte) -1;
 					meldCount++;
 				} else if (tileCounts[t]==3) {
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

 		// Copy the nine counts to local indices 0..8 for analyzeSuit. Its result is read back from
 		// groupFailed and pairTaken, and offset 7 maps local indices back to tiles.
 		if (suit1Count>0 && (suitRemainders[1]==0 || suitRemainders[1]==2)) {
 			for (int t=7, i=0; t<=15; t++, i++) {
 				handCounts2[i] = tileCounts[t];
 			}

 			this.groupFailed = false;
 			pairTaken = false;
 			analyzeSuit(collectMelds, 7);

 			if (!this.groupFailed) {
 				if (pairTaken) {
 					suitStates[player][1] = 2;
 					// A pair in a second group fails the hand, even when each group is fine on its
 					// own.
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
 				handCounts2[i] = tileCounts[t];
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
 				handCounts2[i] = tileCounts[t];
 			}

 			this.groupFailed = false;
 			pairTaken = false;
 			analyzeSuit(collectMelds, 25);

 			if (!this.groupFailed) {
 				if (pairTaken) {
 					suitStates[player][3] = 2;
 					// This is the last group, so pairFound is not updated.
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

 		// groupFailed is left holding the whole-hand verdict after the call.
 		this.groupFailed = handFailed;

 		if (!this.groupFailed) {
 			isWin = true;
 		}

 		return isWin;
 	}
 }
