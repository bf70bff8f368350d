/*
 * Slide object that fills a path and then strokes it. The shape's matrix is baked into the path
 * points, the path is shifted so its bounds start at the origin, and that shift is kept as the
 * base transform's translation. For example, bounds starting at (10, 20) move the path by (-10,
 * -20) and set the transform to translate (10, 20).
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class SlideObjectShape extends SlideObjectFreeHand {
    private Paint pathFillPaint;

    private SlideObjectShape() {
    }

    protected SlideObjectShape(String id, int x, int y, int strokeColor, int strokeWidth, int fillColor, float matrixValue0, float matrixValue1,
            float matrixValue2, float matrixValue3, float matrixValue4, float matrixValue5, Path path) {
        super(id, x, y, strokeColor, strokeWidth, path);

        // Copying the stroke paint keeps anti-aliasing, joins and width the same; only color and
        // style differ.
        pathFillPaint = new Paint(pathPaint);
        pathFillPaint.setColor(fillColor);
        pathFillPaint.setStyle(Paint.Style.FILL);

        // Apply shape transformation, calculate bounds, shift path to origin and keep the offset as translation
        // Order is important!
        path.transform(Helpers.valuesToMatrix(matrixValue0, matrixValue1, matrixValue2, matrixValue3, matrixValue4, matrixValue5));
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        path.offset(-bounds.left, -bounds.top);
        transform.setTranslate(bounds.left, bounds.top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill goes first so the parent's stroke draws over its edge.
        canvas.drawPath(path, pathFillPaint);
        super.onDraw(canvas);
    }
}
