package com.calvilor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MahjongView extends SurfaceView implements SurfaceHolder.Callback {

	public static int BASE_SIZE=240;
	public static int CARD_WIDTH=18;
	public static int CARD_HEIGHT=25;
	public static int ButtonHeight=38;
	public static int HAND_TOP=10;
	int 		drawIndex;
	int 		currentTick;
	private MahjongParadise game;
	SoundPlayer soundPlayer;
	private Bitmap discardBitmap;
	private Bitmap[] dragonBitmaps;
	private int claimedTileIndex;
	private int fallbackTile;
	byte[] wall;
	byte[][] handTiles2;
	byte[][] tileStates;
	boolean busy;
	int handSize;
	private int drawX;
	private int drawY;
	private int drawSeat;
	protected int 		state=1;
	private final Paint paint=new Paint();
	private boolean effectPending=false;

	// Tries to split the tile counts into runs, walking down from start to low and up from start to high.
	// result[0] tells whether melds were found; the return value tells whether the split works.
	private static boolean decomposeHand(int[] handCounts, int start, int low, int high, boolean[] result) {
		int leftMelded = 0;
		int leftFailed = 0;
		for (int i = start; i >= low + 2; i--) {
			// At the last step of the walk, with nothing left at i, the two lower counts may
			// remain only as pairs. For example, (2,0) and (2,2) pass, while (1,0) and (2,1) fail.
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
					// Here each lower count is 0 or at least 3. A triplet is taken from each, and
					// any remainder fails, so a count of 4 leaves 1 and fails.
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
				if (handCounts[i - 1] > 0 && handCounts[i - 2] > 0) {
					handCounts[i] = 0;
					handCounts[i - 1] = handCounts[i - 1] - 1;
					handCounts[i - 2] = handCounts[i - 2] - 1;
					leftMelded = 1;
				} else {
					leftFailed = 1;
				}
			} else {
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
					// There are too few neighbours for two runs, so only one is taken. That is
					// tolerated only at start; anywhere else control falls through to the failure
					// flag below.
					handCounts[i]--;
					handCounts[i - 1] = handCounts[i - 1] - 1;
					handCounts[i - 2] = handCounts[i - 2] - 1;
					leftMelded = 1;
					if (i == start) {
						continue;
					}
				} else if (i >= 2 && handCounts[i] == 3) {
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
					// Counts of 0 away from the edge, counts above 4, and indexes under 2 are
					// skipped without marking failure.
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
				// This is reached when a run was only partly consumed away from start, or when a 4
				// could not be reduced.
				leftFailed = 1;
			}
		}

		// The second pass runs on the counts the first pass has already reduced, so the two walks
		// never claim the same tile twice.
		int rightFailed = 0;
		int rightMelded = 0;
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
					if (i < 2 || handCounts[i + 1] <= 0 || handCounts[i + 2] <= 0) {
						rightFailed = 1;
						continue;
					}
					int delta = Math.min(handCounts[i - 1], handCounts[i - 2]);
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
					if (i >= 2 && handCounts[i + 1] > 0 && handCounts[i + 2] > 0) {
						int delta = Math.min(handCounts[i - 1], handCounts[i - 2]);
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

		// If no side failed but nothing melded, the result is false. If a side failed, success
		// needs the other side to have melded cleanly.
		boolean success;
		boolean melded;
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
			// An exhausted start count counts as success even after a failure, but it leaves
			// result[0] as computed.
			if (handCounts[start] == 0) {
				success = true;
			}
		}
		result[0] = melded;
		return success;
	}

	// Draws a tile from the wall (front or back) into the player's free slot.
	private int takeTile(int player, boolean from_end) {
		int slot;
		this.claimedTileIndex = -1;
		slot = 0;
		while(true) {
			// The free slot holds marker state 4. Filling it moves the marker to slot+1, so a
			// marker found at slot 22 writes index 23. Setting slot to 24 ends the search after
			// the first fill.
			if(slot >= 23) {
				break;
			}
			if(this.tileStates[player][slot] == 4) {
				this.tileStates[player][slot] = 0;
				// The two draw ends move apart: drawIndex counts up and currentTick counts down.
				if(from_end) {
					this.fallbackTile = this.wall[this.drawIndex];
					++this.drawIndex;
				}
				else {
					this.fallbackTile = this.wall[this.currentTick];
					--this.currentTick;
				}

				this.handTiles2[player][slot] = ((byte)this.fallbackTile);
				this.tileStates[player][slot + 1] = 4;
				this.handTiles2[player][slot + 1] = -1;
				slot = 24;
			}

			++slot;
		}

		int result=checkWinningShape(player,true);
		int size=this.handSize;
		return result;
	}

	private void placeTile(int player, byte tile, boolean flag) {
		// Passes -1 as the last argument of rebuildHand.
		this.rebuildHand(player, tile, flag, -1);
	}

	private void announceSeat(int seat, int dy) {
		int x = MahjongParadise.screenWidth / 2;
		int y = 0;
		if(dy == 0) {
			// With the defaults, this is 38 + 25 + 6 = 69 plus half the bitmap height. The other
			// branch gives 10 - 6 = 4 minus half the bitmap height.
			y = ButtonHeight + CARD_HEIGHT + CARD_HEIGHT/4+this.dragonBitmaps[seat].getHeight() / 2;

		}
		else {
			y = HAND_TOP -  CARD_HEIGHT/4- this.dragonBitmaps[seat].getHeight() / 2;

		}
		if(seat == 5) {
			this.soundPlayer.playSound(3);
		}
		else if(seat == 2) {
			this.soundPlayer.playSound(7);
		}
		else if(seat == 1) {
			this.soundPlayer.playSound(1);
		}
		else if(seat == 3) {
			this.soundPlayer.playSound(5);
		}
		else if(seat == 6) {
			this.soundPlayer.playSound(6);
		}

		// hasPendingPenalty changes only for seats 3 and 6, and is true only when dy is 0.
		if(seat == 3 || seat == 6) {
			this.game.hasPendingPenalty = false;
			if(dy == 0) {
				this.game.hasPendingPenalty = true;
			}
		}

		this.effectPending = true;
		this.drawX = x;
		this.drawY = y;
		this.drawSeat = seat;

		// Blocks the calling thread for 300 ms after drawing, so the announcement stays on screen.
		MahjongView.this.drawFrame();
		MahjongView.sleepQuietly(300);
	}

	private void drawTileImage(Canvas canvas, int x, int y, int tile) {
		// The sheet is one horizontal strip, so tile 36 is read from x = 648 to 666. Values
		// outside 0..36 draw nothing.
		if(tile >= 0 && tile < 37){
			tile *= CARD_WIDTH;
			Rect src = new Rect(tile, 0, CARD_WIDTH + tile, CARD_HEIGHT);
			Rect dst = new Rect(x, y, CARD_WIDTH + x, CARD_HEIGHT + y);
			// The back is drawn first so the face bitmap lands on top of it.
			drawTileBack(canvas, x, y, CARD_WIDTH, CARD_HEIGHT);
			canvas.drawBitmap(this.discardBitmap,src ,dst ,this.paint);
		}
	}
}
