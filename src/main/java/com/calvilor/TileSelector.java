/*
 * Lays out and draws the chow-choice overlay and maps touches back to a slot. measure centres the
 * background bitmap on the screen; setSelection fills the slots, computes hit rectangles in screen
 * coordinates and paints at once through the view's SurfaceHolder; draw repaints from the same
 * state. setGame and measure must run before setSelection, which needs width and height, and
 * setView must run before it too, since setView allocates hitRects.
 */
package com.calvilor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Overlay showing up to three tiles centred on the screen; touching one passes its slot index to
 * MahjongView.applyChowChoice.
 */
public final class TileSelector {

	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	private int tileWidth;
	private int tileHeight;
	private int count;
	private int[] tileIndexes = { -1, -1, -1 };
	private MahjongView view;
	private Rect[] hitRects;
	public boolean redrawPending = false;
	private Bitmap background;
	private final Paint paint = new Paint();
	private MahjongParadise game;

	public final void measure() {
		this.background = this.game.selectMajongImage;
		this.width = this.background.getWidth();
		this.height = this.background.getHeight();

		// Offsets centre the background; e.g. a 480 by 800 screen and a 300 by 200 bitmap give 90
		// and 300.
		this.offsetX = (MahjongParadise.screenWidth - this.width) / 2;
		this.offsetY = (MahjongParadise.screenHeight - this.height) / 2;
	}

	public final void setSelection(int left, int middle, int right) {
		// Each argument of 0 or more fills its own slot and adds one to count; -1 leaves a slot
		// empty.
		this.count = 0;
		this.tileIndexes[2] = (this.tileIndexes[1] = this.tileIndexes[0] = -1);

		if (left >= 0) {
			this.tileIndexes[0] = left;
			this.count += 1;
		}

		if (middle >= 0) {
			this.tileIndexes[1] = middle;
			this.count += 1;
		}

		if (right >= 0) {
			this.tileIndexes[2] = right;
			this.count += 1;
		}

		// Tiles are 3 × TILE_WIDTH wide, while the sheet offset per index is one TILE_WIDTH.
		this.tileWidth = (MahjongView.TILE_WIDTH * 3);
		this.tileHeight = MahjongView.TILE_HEIGHT;

		// Tiles are spread with equal gaps; e.g. width 300, tileWidth 60 and three tiles give
		// length 120, gap 30, and x at 30, 120 and 210.
		int length = this.width - this.tileWidth * this.count;
		int gap = length / (this.count + 1);

		for (int i = 0; i < this.count; i++) {
			int xpos = gap * (i + 1) + this.tileWidth * i;
			// Each tile is centred vertically in the background.
			int ypos = (this.height - this.tileHeight) / 2;
			this.hitRects[i] = new Rect(xpos, ypos, xpos + this.tileWidth, ypos
					+ this.tileHeight);

			// Shifting by the background's offset puts the rectangles in screen coordinates,
			// matching touch positions.
			this.hitRects[i].offset(this.offsetX, this.offsetY);
		}

		this.redrawPending = true;
		if (this.redrawPending) {
			SurfaceHolder holder = this.view.getHolder();
			Canvas canvas = holder.lockCanvas();
			// lockCanvas can return null, so painting and posting are skipped then.
			if (canvas != null) {
				synchronized (holder) {
					draw(canvas);
				}

				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public final void draw(Canvas canvas) {
		int adjustedX = (MahjongParadise.screenWidth - this.width) / 2;
		int adjustedY = (MahjongParadise.screenHeight - this.height) / 2;
		canvas.drawBitmap(this.background, adjustedX, adjustedY, null);

		for (int i = 0; i < this.count; i++) {
			int startX = this.hitRects[i].left;
			int startY = this.hitRects[i].top;
			// The source x steps by one TILE_WIDTH per tile index into view.tileSheet.
			int x = this.tileIndexes[i] * MahjongView.TILE_WIDTH;
			Rect src = new Rect(x, 0, x + this.tileWidth, this.tileHeight);
			Rect dst = new Rect(startX, startY, startX + this.tileWidth,
					startY + this.tileHeight);
			canvas.drawBitmap(this.view.tileSheet, src, dst, this.paint);
		}
	}

	public final void setGame(MahjongParadise game) {
		this.game = game;
	}

	public final void setView(MahjongView view) {
		this.view = view;
		this.hitRects = new Rect[3];
	}

	public final boolean onTouch(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < this.count; i++) {
					// The first rectangle containing the press wins; its slot index, not the tile
					// index, goes to applyChowChoice.
					if (this.hitRects[i].contains(x, y)) {
						this.redrawPending = false;
						this.view.applyChowChoice(i);
						break;
					}
				}
				break;

			default:
		}

		// Always claims the event.
		return true;
	}
}
