/*
 * Draws the title screen with a start button and a ranking button, each with up and down images.
 * setGame takes the bitmaps from the game and places both buttons. A touch sets a pressed flag
 * that picks the image in onDraw, and a release over the same button starts the game or opens the
 * top rank list.
 */
package com.calvilor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WelcomeView extends View {

	private MahjongParadise game;
	private Bitmap background;
	private int width;
	private int height;
	private Bitmap startButtonUp;
	private Bitmap startButtonDown;
	private Bitmap rankButtonUp;
	private Bitmap rankButtonDown;
	private Rect startRect;
	private Rect rankRect;
	private boolean startPressed = false;
	private boolean rankPressed = false;
	private final Paint paint = new Paint();

	public WelcomeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WelcomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setGame(MahjongParadise game) {
		this.game = game;
		// Scales a 50-pixel bottom margin by screen width against 320; e.g. 480 wide gives 75.
		int adMargin = (int) (50.0D * MahjongParadise.screenWidth / 320D);
		this.background = this.game.welcomeBitmap;
		this.startButtonUp = this.game.startUpButton;
		this.startButtonDown = this.game.startDownButton;
		this.rankButtonUp = this.game.billboardUp;
		this.rankButtonDown = this.game.billboardDown;
		this.width = this.background.getWidth();
		this.height = this.background.getHeight();

		// Both buttons share the start button's centred x.
		int x = (this.width - this.startButtonUp.getWidth()) / 2;
		// Example: height 800, button height 80 and margin 75 put the start top at 800 - 160 - 10
		// - 75 = 555, and the rank button below at 555 + 80 + 5 = 640.
		int y = (this.height - this.startButtonUp.getHeight() * 2
				- this.startButtonUp.getHeight() / 8 - adMargin);
		this.startRect = new Rect(x, y, x + this.startButtonUp.getWidth(), y
				+ this.startButtonUp.getHeight());
		y += this.startButtonUp.getHeight()
				+ this.startButtonUp.getHeight() / 16;
		this.rankRect = new Rect(x, y, x + this.rankButtonUp.getWidth(), y
				+ this.rankButtonUp.getHeight());

		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until setGame has set the background.
		if (this.background != null) {
			canvas.drawBitmap(this.background, 0.0F, 0.0F, this.paint);

			if (this.startPressed) {
				canvas.drawBitmap(this.startButtonDown, this.startRect.left,
						this.startRect.top, this.paint);
			}
			else {
				canvas.drawBitmap(this.startButtonUp, this.startRect.left,
						this.startRect.top, this.paint);
			}

			if (this.rankPressed) {
				canvas.drawBitmap(this.rankButtonDown, this.rankRect.left,
						this.rankRect.top, this.paint);
			}
			else {
				canvas.drawBitmap(this.rankButtonUp, this.rankRect.left,
						this.rankRect.top, this.paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Start is tested first, so a point in both rectangles presses only start.
				if (this.startRect.contains(x, y)) {
					this.startPressed = true;
					invalidate(this.startRect);
					break;
				}
				if (this.rankRect.contains(x, y)) {
					this.rankPressed = true;
					invalidate(this.rankRect);
					break;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				// An action fires only if the same button was pressed and the finger is still
				// inside it; any release clears both flags and repaints both buttons.
				if (this.startPressed && this.startRect.contains(x, y))
					this.game.showGameScreen();
				else if (this.rankPressed && this.rankRect.contains(x, y))
					this.game.openTopRank();
				this.startPressed = false;
				this.rankPressed = false;
				invalidate(this.startRect);
				invalidate(this.rankRect);
				break;
			default:
		}

		// Returning true keeps the gesture's later events, including ACTION_UP.
		return true;
	}
}
