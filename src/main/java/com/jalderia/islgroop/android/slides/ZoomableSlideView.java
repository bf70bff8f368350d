/*
 * Touch-zoomable view that hosts a slide the same way as the plain view, but places it by matrix
 * and paints a border around the slide's bounds. On each drawable invalidation it sets its minimum
 * size to the drawable's intrinsic size, then re-lays out and redraws. The border is drawn in
 * slide coordinates under the image matrix, with the stroke width divided by the current scale so
 * it keeps the same on-screen thickness at any zoom.
 */
package com.jalderia.islgroop.android.slides;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.slides.manipulation.TouchImageView;

public class ZoomableSlideView extends TouchImageView implements ISlideView {
    private static final String LOG_TAG = "ISLGroop/ZoomableSlideView";
    private int defaultBorderWidth;
    private Paint borderPaint;

    public ZoomableSlideView(Context context) {
        super(context);
        init();
    }

    public ZoomableSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // With MATRIX scale type, the image matrix alone places the drawable, and onDraw uses the
        // same matrix for the border.
        setScaleType(ImageView.ScaleType.MATRIX);
        defaultBorderWidth = getResources().getDimensionPixelSize(R.dimen.meeting_tile_border);
        // A size below 1 becomes 0, which Paint treats as a hairline stroke.
        if (defaultBorderWidth < 1)
            defaultBorderWidth = 0;
        final int borderColor = getResources().getColor(R.color.meeting_tile_border);
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(defaultBorderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setAntiAlias(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        setSlide(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setSlide(Slide slide) {
        SlideDrawable slideDrawable = (SlideDrawable) getDrawable();
        if (slide != null) {
            if (slideDrawable == null) {
                slideDrawable = new SlideDrawable();
            }
            slideDrawable.setSlide(slide);
            setImageDrawable(slideDrawable);
        } else {
            if (slideDrawable != null) {
                slideDrawable.setSlide(null);
            }
            setImageDrawable(null);
        }
    }

    public Slide getSlide() {
        SlideDrawable drawable = (SlideDrawable) getDrawable();
        return drawable != null ? drawable.getSlide() : null;
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        super.invalidateDrawable(drawable);
        // prevent LinearLayout onMeasure from breaking aspect ratio of ZoomableSlideView
        setMinimumWidth(drawable.getIntrinsicWidth());
        setMinimumHeight(drawable.getIntrinsicHeight());
        // Force re-measurement and redraw of view
        requestLayout();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Slide slide = getSlide();
        if (slide != null) {
            // save and restore keep the concatenated matrix from affecting anything drawn after
            // the border.
            canvas.save();
            Matrix transformation = getImageMatrix();
            if (transformation != null) {
                canvas.concat(transformation);
            }
            // mapRadius(1) gives the scale of the whole canvas matrix; at zoom 2 with a 4 px
            // border, the stroke is 2 slide units, which draws as 4 px.
            float unitInDeviceCoordinates = canvas.getMatrix().mapRadius(1);
            float strokeWidth = defaultBorderWidth / unitInDeviceCoordinates;
            borderPaint.setStrokeWidth(strokeWidth);
            // The stroke is centered on the rectangle's edge, so insetting by half keeps it inside
            // the slide; a width of 2 gives edges at 1 and at width - 1.
            float inset = strokeWidth / 2;
            canvas.drawRect(inset, inset, slide.getWidth() - inset, slide.getHeight() - inset, borderPaint);
            canvas.restore();
        }
    }
}
