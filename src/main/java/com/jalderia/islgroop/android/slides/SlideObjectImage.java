/*
 * Slide object that draws a bitmap stretched to a fixed width and height, may be flagged as
 * background, and reports that it can change. The constructor replaces the base transform with one
 * built from six matrix values. setImage decodes bytes into the bitmap, fits it to the box through
 * iMatrix, and notifies the observer so the slide redraws.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

public class SlideObjectImage extends SlideObject {
    private static final String LOG_TAG = "ISLGroop/SlideObjectImage";
    private Bitmap image;
    /**
     * Scales the bitmap to the object's width and height; set by setImage. The bitmap is drawn at
     * the local origin.
     */
    private Matrix iMatrix = new Matrix();
    private boolean isBackground;
    private int width, height;

    private SlideObjectImage() {
    }

    public SlideObjectImage(String id, boolean isBackground, int x, int y, int width, int height, float matrixValue0, float matrixValue1,
            float matrixValue2, float matrixValue3, float matrixValue4, float matrixValue5) {
        super(id, new Point(x, y));
        this.isBackground = isBackground;
        this.width = width;
        this.height = height;
        transform = Helpers.valuesToMatrix(matrixValue0, matrixValue1, matrixValue2, matrixValue3, matrixValue4, matrixValue5);
    }

    private boolean setImage(byte[] bitmap) {
        Log.d(LOG_TAG, "setImage");
        // The previous bitmap is recycled before decoding, so two full bitmaps are not held at
        // once.
        if (image != null) {
            image.recycle();
            image = null;
        }
        try {
            image = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
        } catch (OutOfMemoryError e) {
            Log.w(LOG_TAG, "Could not set bitmap, out of memory. Size has " + bitmap.length + " bytes");
            return false;
        }

        if (image != null) {
            Log.d(LOG_TAG, "setImage, image: " + image.toString() + " (" + image.getWidth() + "x" + image.getHeight() + ") ");
            // Fits the bitmap to the object's box: a 200x100 bitmap in a 400x300 box gets scale 2
            // x 3.
            iMatrix.setScale((float) width / image.getWidth(), (float) height / image.getHeight());
        } else {
            // decodeByteArray returns null for data it cannot decode; this still returns true and
            // notifies the observer, and onDraw then draws nothing.
            Log.d(LOG_TAG, "setImage, image: null, bitmap size: " + bitmap.length);
        }

        objectChanged();
        return true;
    }

    @Override
    boolean isBackground() {
        return isBackground;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reads the field once, so the null check and the draw use the same bitmap.
        Bitmap image = this.image;
        if (image != null) {
            canvas.drawBitmap(image, iMatrix, null);
        }
    }

    @Override
    boolean canChange() {
        return true;
    }
}
