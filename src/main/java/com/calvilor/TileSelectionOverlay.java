package com.calvilor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Row of up to six action tiles drawn over the board. Call setActivity, then loadBitmaps and
 * setView, before showTiles, drawing or touch handling.
 */
public final class TileSelectionOverlay {
    // Total number of selectable tiles
    private static final int TILE_COUNT = 6;

    /** Whether the overlay is currently active */
    public boolean active = false;

    /** Whether the overlay is currently hidden */
    private boolean hidden;

    /** Bounding rectangle for each tile */
    private Rect[] tileRects;

    /** Number of tiles currently shown in the overlay */
    private int visibleCount;

    /** Cached tile width and height */
    private int tileWidth;
    private int tileHeight;

    /** Reference to the activity for tile bitmaps */
    private MahjongParadise activity;

    /** Reference to the parent view */
    private MahjongView view;

    /** Normal (unpressed) tile bitmaps */
    private Bitmap[] normalTiles;

    /** Pressed/highlighted tile bitmaps */
    private Bitmap[] pressedTiles;

    /** Which tiles are selected (visible) */
    private boolean[] selected = new boolean[TILE_COUNT];

    /** Which tiles are currently pressed (touched) */
    private boolean[] pressed = new boolean[TILE_COUNT];

    /** Order of tile placement (indices into the tile arrays) */
    private int[] order = new int[TILE_COUNT];

    /** Paint used for drawing */
    private final Paint paint = new Paint();

    /** Handler for posting redraws */
    final Handler handler = new Handler();

    final Runnable redrawTask = new OverlayRedrawTask(this);

    // -------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------

    /** Load tile bitmaps from the activity's button arrays. */
    public final void loadBitmaps() {
        normalTiles = new Bitmap[TILE_COUNT];
        pressedTiles = new Bitmap[TILE_COUNT];

        // Copy button bitmaps to overlay arrays
        normalTiles[0] = activity.upButtons[0];
        pressedTiles[0] = activity.downButtons[0];

        normalTiles[2] = activity.upButtons[2];
        pressedTiles[2] = activity.downButtons[2];

        normalTiles[3] = activity.upButtons[3];
        pressedTiles[3] = activity.downButtons[3];

        normalTiles[4] = activity.upButtons[4];
        pressedTiles[4] = activity.downButtons[4];

        normalTiles[5] = activity.upButtons[5];
        pressedTiles[5] = activity.downButtons[5];

        normalTiles[1] = activity.upButtons[1];
        pressedTiles[1] = activity.downButtons[1];

        // Every tile is laid out with tile 0's size, so the other bitmaps are expected to match
        // it.
        tileWidth = normalTiles[0].getWidth();
        tileHeight = normalTiles[0].getHeight();
    }

    /** Draw all currently selected tiles onto the canvas. */
    public final void drawSelected(Canvas canvas) {
        // Tiles are drawn in index order, not in the order array's sequence.
        for (int i = 0; i < TILE_COUNT; i++) {
            if (!selected[i]) {
                continue;
            }

            if (pressed[i]) {
                // Draw pressed version
                canvas.drawBitmap(pressedTiles[i], tileRects[i].left, tileRects[i].top, paint);
            } else {
                // Draw normal version
                canvas.drawBitmap(normalTiles[i], tileRects[i].left, tileRects[i].top, paint);
            }
        }
    }

    public final void setActivity(MahjongParadise act) {
        activity = act;
        // setActivity also clears hidden, so releases are handled again.
        hidden = false;
    }

    public final void setView(MahjongView v) {
        view = v;
        // Fresh empty rectangles replace any layout that showTiles set earlier.
        tileRects = new Rect[TILE_COUNT];

        for (int i = 0; i < TILE_COUNT; i++) {
            tileRects[i] = new Rect(0, 0, 0, 0);
        }

        visibleCount = 0;
    }

    /**
     * After this call hidden is always the inverse of active. showTiles and a tile release change
     * active without touching hidden.
     */
    public final void setActive(boolean a) {
        active = a;
        if (!a) {
            hidden = true;
        } else {
            hidden = false;
        }
    }

    /**
     * Show specific tiles in the overlay.
     * Parameters indicate which tiles to display: showHu(0), showKong(4), showPong(3),
     * showChow(2), showPass(5), showDraw(1).
     */
    public final void showTiles(boolean showHu, boolean showKong, boolean showPong, boolean showChow,
                                boolean showPass, boolean showDraw) {
        // Each call rebuilds the state from scratch, and clearing old presses stops a stale press
        // from firing on the next release.
        visibleCount = 0;

        // Reset all tile state
        for (int i = 0; i < TILE_COUNT; i++) {
            selected[i] = false;
            pressed[i] = false;
        }

        // Build order array and count
        if (showHu) {
            order[visibleCount] = 0;
            visibleCount++;
        }
        if (showKong) {
            order[visibleCount] = 4;
            visibleCount++;
        }
        if (showPong) {
            order[visibleCount] = 3;
            visibleCount++;
        }
        if (showChow) {
            order[visibleCount] = 2;
            visibleCount++;
        }
        if (showPass) {
            order[visibleCount] = 5;
            visibleCount++;
        }
        if (showDraw) {
            order[visibleCount] = 1;
            visibleCount++;
        }

        // Calculate layout
        int y = view.bounds.bottom - tileHeight * 3 / 4;
        // y lets the bottom quarter of each tile hang below bounds.bottom. For example, tileHeight
        // 80 gives y = bottom - 60, so the tile reaches bottom + 20.
        int spacing = tileWidth / 2;
        // This centres n tiles with n-1 half-tile gaps. For example, width 480, tileWidth 64 and 3
        // tiles give a row of 3*64 + 2*32 = 256, so x = 112.
        int x = (view.getWidth() - visibleCount * tileWidth - (visibleCount - 1) * spacing) / 2;

        // Mark selected tiles
        if (showHu) {
            selected[0] = true;
        }
        if (showKong) {
            selected[4] = true;
        }
        if (showPong) {
            selected[3] = true;
        }
        if (showChow) {
            selected[2] = true;
        }
        if (showPass) {
            selected[5] = true;
        }
        if (showDraw) {
            selected[1] = true;
        }

        // Set rectangles for visible tiles
        for (int i = 0; i < TILE_COUNT; i++) {
            // Positions run left to right by tile index, not in the order the flags were tested.
            if (selected[i]) {
                tileRects[i].set(x, y, x + tileWidth, y + tileHeight);
                x += tileWidth + spacing;
            }
        }

        // active must be set before posting, because redraw returns without drawing while
        // inactive.
        active = true;
        handler.post(redrawTask);
    }

    /** Handle touch events on the overlay. Always returns true. */
    public final boolean onTouch(MotionEvent event) {
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();

        // An inactive overlay still consumes the touch by returning true.
        if (!active) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Check each visible tile for touch
                for (int i = 0; i < TILE_COUNT; i++) {
                    if (selected[i] && tileRects[i].contains(touchX, touchY)) {
                        pressed[i] = true;
                        // Draw this tile's region
                        Rect rect = tileRects[i];
                        if (active) {
                            SurfaceHolder holder = view.getHolder();
                            // Only this tile's rectangle is locked, so the repaint is limited to
                            // that area.
                            Canvas canvas = holder.lockCanvas(rect);
                            if (canvas != null) {
                                synchronized (holder) {
                                    drawSelected(canvas);
                                }
                                holder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Check each visible tile for release
                for (int i = 0; i < TILE_COUNT; i++) {
                    // A release fires only while not hidden and only for a tile that was pressed
                    // and is released inside its own rectangle.
                    if (!hidden && pressed[i]) {
                        if (tileRects[i].contains(touchX, touchY)) {
                            // Valid selection
                            active = false;
                            // stopActiveTimer always runs before the tile-specific action.
                            view.stopActiveTimer();

                            // Call appropriate method based on which tile
                            if (i == 0) {
                                view.declareWin();
                            } else if (i == 1) {
                                view.advanceTurn();
                            } else if (i == 2) {
                                view.resolveChow();
                            } else if (i == 3) {
                                view.declarePong();
                            } else if (i == 4) {
                                view.declareKong();
                            } else if (i == 5) {
                                view.endTurn();
                            }
                        }
                    }
                    // Every press flag is cleared on release, whether or not the release hit the
                    // tile.
                    pressed[i] = false;
                }
                // Redraw to show normal state
                redraw();
                break;
        }

        return true;
    }

    /** Redraw the overlay. */
    public final void redraw() {
        if (!active) {
            return;
        }

        SurfaceHolder holder = view.getHolder();
        // If no canvas is available the frame is skipped.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            synchronized (holder) {
                drawSelected(canvas);
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
