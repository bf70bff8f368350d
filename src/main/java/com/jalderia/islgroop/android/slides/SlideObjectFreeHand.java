/*
 * Slide object that strokes a path with an anti-aliased paint of the given color and width, using
 * bevel joins. The path is drawn in local space after the base class has applied transform,
 * position and scale.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

public class SlideObjectFreeHand extends SlideObject {
    /**
     * Subclasses reuse both fields; the shape subclass copies pathPaint to build its fill.
     */
    protected Path path;
    protected Paint pathPaint;

    protected SlideObjectFreeHand() {
    }

    protected SlideObjectFreeHand(String id, int x, int y, int strokeColor, int strokeWidth, Path path) {
        super(id, new Point(x, y));
        this.path = path;
        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setColor(strokeColor);
        pathPaint.setStrokeJoin(Paint.Join.BEVEL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, pathPaint);
    }
}
