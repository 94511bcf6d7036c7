/*
 * Shows a four-frame banner that holds each frame for about eight seconds, then scrolls it up over
 * a few 100 ms ticks into the next, wrapping from the last frame to the first. setup loads the
 * bitmaps and starts the AnimationHandler loop, whose ticks call advanceFrame to move scrollOffset
 * and frameIndex; onDraw paints from those two fields. A released touch calls the listener's
 * openMarket, so setup must run before the view is drawn or touched.
 */
package com.calvilor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvilor_3.R;

import java.util.Locale;

public class MyAdView extends View {
	protected MahjongParadise listener;
	private boolean animating = false;
	private Bitmap[] frames;
	private int scrollOffset = 0;
	private int frameWidth, frameHeight;
	private Bitmap bannerBitmap;
	private int frameIndex;
	private AnimationHandler handler = new AnimationHandler(this);

	public MyAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public MyAdView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * While animating, each 100 ms tick lifts the picture by a fifth of frameHeight; for a height
	 * of 50 the offsets run -10 to -50, and at -50 the next frame becomes current and the scroll
	 * ends. The following tick lands in the else branch, which starts an eight-second hold.
	 */
	public final void advanceFrame() {
		if (animating) {
			this.handler.scheduleTick(100);

			scrollOffset -= frameHeight / 5;
			if (Math.abs(scrollOffset) >= frameHeight) {
				frameIndex++;
				if (frameIndex >= 4)
					frameIndex = 0;
				animating = false;
				scrollOffset = 0;
			}

		}
		else {
			this.handler.scheduleTick(8000);
			animating = true;
		}
		invalidate();
	}

	public final void setup(MahjongParadise listener) {
		this.listener = listener;
		this.frameIndex = 0;

		Locale.getDefault();
		bannerBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ad_banner);

		frames = new Bitmap[4];
		for (int i = 0; i < 4; i++) {
			// Frames are read from banner_0 and the three resource ids after it.
			frames[i] = BitmapFactory.decodeResource(this.getResources(),
					(R.drawable.banner_0 + i));
		}

		frameWidth = frames[0].getWidth();
		frameHeight = frames[0].getHeight();

		// With animating still false, this call queues the first tick in eight seconds; the two
		// assignments after it leave the view holding at offset zero.
		advanceFrame();

		this.animating = true;
		this.scrollOffset = 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// During a scroll the current frame and the next are stacked frameHeight apart.
		if (animating) {
			// Frame 3 is followed by frame 0.
			if (frameIndex < 3) {
				canvas.drawBitmap(frames[frameIndex], 0, scrollOffset, null);
				canvas.drawBitmap(frames[frameIndex + 1], 0, scrollOffset
						+ frameHeight, null);

			}
			else {
				canvas.drawBitmap(frames[frameIndex], 0, scrollOffset, null);
				canvas.drawBitmap(frames[0], 0, scrollOffset + frameHeight,
						null);
			}

		}
		else {
			canvas.drawBitmap(frames[frameIndex], 0, 0, null);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the gesture's later events, so ACTION_UP arrives
		// here.
		final int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_UP:
			{
				listener.openMarket();
				break;
			}
			default:
		}
		return true;
	}

}
