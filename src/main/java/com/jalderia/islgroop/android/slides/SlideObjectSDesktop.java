/*
 * Background slide object that shows a screen frame as a packed int color array, plus an optional
 * cursor image at a given spot. imageChanged and cursorChanged swap in new arrays and sizes under
 * the object's lock and then notify the observer after releasing it. onDraw reads the same fields
 * under that lock, so each pixel array is drawn with the sizes stored alongside it. Frames larger
 * than the canvas maximum bitmap size are drawn as tiles.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Canvas;
import android.graphics.Point;

public class SlideObjectSDesktop extends SlideObject {
    private int[] lastBitmap;
    private int bitmapWidth, bitmapHeight;
    private int[] cursorBitmap;
    private int cursorWidth, cursorHeight, cursorX, cursorY;

    private SlideObjectSDesktop() {
    }

    public SlideObjectSDesktop(String id) {
        super(id, new Point(0, 0));
    }

    private void imageChanged(int[] bitmap, int width, int height) {
        synchronized (this) {
            this.lastBitmap = bitmap;
            this.bitmapWidth = width;
            this.bitmapHeight = height;
        }
        // The observer is called after the lock is released, so it does not run while holding the
        // lock.
        objectChanged();
    }

    private void cursorChanged(int[] cursorBitmap, int cursorWidth, int cursorHeight, int cursorX, int cursorY) {
        synchronized (this) {
            this.cursorBitmap = cursorBitmap;
            this.cursorX = cursorX;
            this.cursorY = cursorY;
            this.cursorWidth = cursorWidth;
            this.cursorHeight = cursorHeight;
        }
        objectChanged();
    }

    private void cursorGone() {
        this.cursorBitmap = null;
        objectChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (lastBitmap != null) {
                int maxBitmapWidth = canvas.getMaximumBitmapWidth();
                int maxBitmapHeight = canvas.getMaximumBitmapHeight();
                if (maxBitmapWidth >= bitmapWidth && maxBitmapHeight >= bitmapHeight) {
                    // Rows are packed end to end, so the stride equals the bitmap width.
                    canvas.drawBitmap(lastBitmap, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight, false, null);
                } else {
                    // Bitmap exceeds the canvas limits, draw it in tiles
                    int dx = Math.min(maxBitmapWidth, bitmapWidth);
                    int dy = Math.min(maxBitmapHeight, bitmapHeight);
                    // Example: a 5000x3000 frame with a 4096 limit gives dx 4096 and dy 3000, so
                    // two columns and one row; the second tile starts at x 4096 and is 904 wide.
                    int horizontalCount = (int) Math.ceil(bitmapWidth / (double) dx);
                    int verticalCount = (int) Math.ceil(bitmapHeight / (double) dy);
                    for (int v = 0; v < verticalCount; v++) {
                        for (int h = 0; h < horizontalCount; h++) {
                            int x = dx * h;
                            int y = dy * v;
                            int width = Math.min(dx * (h + 1), bitmapWidth) - x;
                            int height = Math.min(dy * (v + 1), bitmapHeight) - y;
                            // The offset y * bitmapWidth + x selects the tile's top-left pixel in
                            // the packed array, while the stride stays the full frame width.
                            canvas.drawBitmap(lastBitmap, y * bitmapWidth + x, bitmapWidth, x, y, width, height, false, null);
                        }
                    }
                }

                // The cursor is drawn after the frame so it sits on top, and only when a frame
                // exists.
                int[] cursorBitmap = this.cursorBitmap;
                if (cursorBitmap != null) {
                    canvas.drawBitmap(cursorBitmap, 0, cursorWidth, cursorX, cursorY, cursorWidth, cursorHeight, false, null);
                }
            }
        }
    }

    @Override
    boolean canChange() {
        return true;
    }

    @Override
    boolean isBackground() {
        return true;
    }
}
